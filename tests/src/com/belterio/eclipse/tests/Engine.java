package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.fail;

import com.belterio.eclipse.shared.api.binary.fetch.BinaryFetchUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.widgets.Display;

/**
 * The tests' side of the engine: the local update server (serving the engine stand-in, as the README's
 * start does), the engine's request log, and waiting while the UI thread keeps dispatching.
 */
public final class Engine {
  public static final Path STUBS = Paths.get(System.getProperty("belterio.stubs"));
  private static Process updateServer;

  /** Starts the update server on the port that the start's belterio.serverUrl names. */
  public static synchronized void serve() throws IOException {
    if (updateServer != null) return;
    Path root = Files.createTempDirectory("update-server");
    Path dir = Files.createDirectories(root.resolve("bundles/1.0.0/" + BinaryFetchUtils.TARGET_NAME));
    Files.writeString(root.resolve("bundles/version"), "1.0.0\n");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("BelteRio.zip")))) {
      zip.putNextEntry(new ZipEntry("BelteRio"));
      Files.copy(STUBS.resolve("engine/BelteRio"), zip);
    }
    String port = System.getProperty("belterio.serverUrl").replaceAll(".*:", "");
    updateServer = new ProcessBuilder("python3", "-m", "http.server", port, "--bind", "127.0.0.1", "--directory", root.toString())
        .redirectErrorStream(true).redirectOutput(root.resolve("server.log").toFile()).start();
    Runtime.getRuntime().addShutdownHook(new Thread(updateServer::destroy));
  }

  /** Starts the update server and waits until the started engine has answered a State poll. */
  public static void ready() throws IOException {
    serve();
    waitFor(() -> requests().stream().anyMatch(l -> l.startsWith("State")), 60);
  }

  public static Path log() {
    return BinaryFetchUtils.getBaseDirectory().resolve("1.0.0").resolve(BinaryFetchUtils.TARGET_NAME).resolve("BelteRio.log");
  }

  /** The engine's log: one line per request, its name first. */
  public static List<String> requests() {
    try {
      return Files.exists(log()) ? Files.readAllLines(log()) : List.of();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for the first line from index {@code from} that starts with {@code name}, and returns it. */
  public static String request(String name, int from, int seconds) {
    String[] found = new String[1];
    waitFor(() -> {
      List<String> lines = requests();
      for (int i = from; i < lines.size(); i++) {
        if (lines.get(i).startsWith(name)) {
          found[0] = lines.get(i);
          return true;
        }
      }
      return false;
    }, seconds);
    return found[0];
  }

  /** Spins the event loop (tests run on the UI thread) until the condition holds, or fails. */
  public static void waitFor(BooleanSupplier condition, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    Display display = Display.getCurrent();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out after " + seconds + " s");
      if (display == null || !display.readAndDispatch()) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
