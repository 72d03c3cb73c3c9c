/*
 * Checks the plug-in's background work inside a running workbench. Most tests note
 * Engine.requests().size() before acting and then read only the request lines logged after it, so
 * lines from earlier tests or polls cannot satisfy an assertion. Projects and files are real
 * workspace resources on temporary directories and are deleted afterwards. Tests that change
 * shared state, such as the ConfigService config, preferences or a state subscriber, put it back
 * in a finally block.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belterio.eclipse.shared.api.binary.BinaryRun;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryVersionFetcher;
import com.belterio.eclipse.shared.api.interfaces.IConfig;
import com.belterio.eclipse.shared.api.interfaces.StateUpdatedListener;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;
import com.belterio.eclipse.shared.api.services.BinaryStateService;
import com.belterio.eclipse.shared.api.services.ConfigService;
import com.belterio.eclipse.shared.host.HostConfig;
import com.belterio.eclipse.shared.uninstall.UninstallListener;
import com.belterio.eclipse.shared.workspace.ProjectPaths;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;

public class BackgroundTest {

  /**
   * Creates and opens a project whose contents live at the given directory, not under the
   * workspace root; creation fails if the name is taken, so each test uses its own name and
   * deletes the project when done.
   */
  static IProject project(String name, Path location) throws CoreException {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    var description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
    description.setLocation(IPath.fromOSString(location.toString()));
    project.create(description, null);
    project.open(null);
    return project;
  }

  /**
   * Request lines from index from onward that start with prefix; e.g. with ten lines logged before
   * an action, since(10, "Prefetch") looks only from the eleventh line on.
   */
  static List<String> since(int from, String prefix) {
    List<String> lines = Engine.requests();
    return lines.subList(from, lines.size()).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
  }

  @Test
  public void workspacePathsReachTheEngine() throws Exception {
    Engine.ready();
    Path dir = Files.createTempDirectory("ws").toRealPath();
    IProject project = project("ws-project", dir);
    try {
      int from = Engine.requests().size();
      // Passes once some Workspace request logged after the project was made holds the directory
      // as a quoted string; the quotes keep a longer path that merely starts with it from
      // matching.
      Engine.waitFor(() -> since(from, "Workspace").stream().anyMatch(l -> l.contains("\"" + dir + "\"")), 70);
    } finally {
      project.delete(true, null);
    }
  }

  @Test
  public void projectPathsDropNestedPathsAndKeepSiblings() throws Exception {
    Path base = Files.createTempDirectory("pp").toRealPath();
    Path app = Files.createDirectories(base.resolve("app"));
    IProject[] projects = {project("pp-app", app), project("pp-app-b", Files.createDirectories(base.resolve("app-b"))),
        project("pp-app-nested", Files.createDirectories(app.resolve("nested")))};
    try {
      // pp-app-b links lib, which lies inside app, and ext, which lies outside every project, so
      // linked locations take part in the path list too.
      projects[1].getFolder("lib").createLink(IPath.fromOSString(Files.createDirectories(app.resolve("lib")).toString()), IResource.NONE, null);
      projects[1].getFolder("ext").createLink(IPath.fromOSString(Files.createDirectories(base.resolve("ext")).toString()), IResource.NONE, null);

      // Other projects in the workspace appear as well, so only paths under base are compared.
      List<String> paths = ProjectPaths.getProjectPaths().stream().filter(p -> p.startsWith(base.toString())).collect(Collectors.toList());
      // app/nested and the linked app/lib sit inside app and are dropped; app-b stays even though
      // the text app is a prefix of it, and the linked ext stays as a path of its own.
      assertEquals(List.of(app.toString(), base.resolve("app-b").toString(), base.resolve("ext").toString()), paths);
    } finally {
      for (IProject project : projects) project.delete(true, null);
    }
  }

  @Test
  public void aPrefetchIsSentPerFileSwitchAndNoneWithinTheSameFile() throws Exception {
    Engine.ready();
    IProject project = project("pf-project", Files.createTempDirectory("pf"));
    var a = project.getFile("a.txt");
    var b = project.getFile("b.txt");
    a.create(new ByteArrayInputStream("alpha\n".getBytes()), true, null);
    b.create(new ByteArrayInputStream("beta\n".getBytes()), true, null);
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    try {
      int from = Engine.requests().size();
      IEditorPart editorA = IDE.openEditor(page, a);
      IDE.openEditor(page, b);
      // Returning to a is a file switch, giving the third Prefetch.
      page.activate(editorA);
      ((ITextEditor) editorA).selectAndReveal(2, 3);
      // Selecting inside a, showing the Project Explorer and coming back to a change no file, so
      // none of them may add a Prefetch.
      page.activate(page.showView(IPageLayout.ID_PROJECT_EXPLORER));
      page.activate(editorA);
      // Gives any further Prefetch lines two seconds to appear before counting; the condition
      // turns true only once that time has passed.
      long end = System.currentTimeMillis() + 2000;
      Engine.waitFor(() -> System.currentTimeMillis() > end, 5);

      String la = a.getLocation().toString(), lb = b.getLocation().toString();
      // Each Prefetch line is the word, a space and a JSON body; the filename fields must read a,
      // b, a in that order.
      assertEquals(List.of(la, lb, la), since(from, "Prefetch").stream()
          .map(l -> JsonParser.parseString(l.substring("Prefetch ".length())).getAsJsonObject().get("filename").getAsString())
          .collect(Collectors.toList()));
    } finally {
      page.closeAllEditors(false);
      project.delete(true, null);
    }
  }

  @Test
  public void anUninstallOfTheOwnBundleTellsTheEngineOrRunsTheFallback() throws Exception {
    Engine.ready();
    // The bundle that loaded UninstallListener, that is the plug-in under test.
    Bundle own = FrameworkUtil.getBundle(UninstallListener.class);
    var listener = new UninstallListener(own.getSymbolicName());
    int from = Engine.requests().size();
    listener.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, Platform.getBundle("org.eclipse.ui")));
    listener.bundleChanged(new BundleEvent(BundleEvent.STOPPED, own));
    listener.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, own));
    // Only the last of the three events counts: another bundle's uninstall and a mere stop of the
    // own bundle must each send nothing, so exactly one Uninstall line follows.
    assertEquals(1, since(from, "Uninstall ").size());

    // The engine stops and may not start again: the request gives null and the fallback runs the engine with --uninstalling.
    IConfig config = ConfigService.CONFIG;
    // A config like the host's except that binary runs are refused.
    ConfigService.setConfig(new HostConfig(own) {
      @Override
      public boolean allowBinaryRun() {
        return false;
      }
    });
    try {
      // Ends every descendant process of this JVM whose command line contains BelteRio and waits
      // until none is alive, so the next uninstall finds no engine to tell.
      List<ProcessHandle> engines = ProcessHandle.current().descendants()
          .filter(p -> p.info().commandLine().orElse("").contains("BelteRio")).collect(Collectors.toList());
      engines.forEach(ProcessHandle::destroy);
      Engine.waitFor(() -> engines.stream().noneMatch(ProcessHandle::isAlive), 10);
      int before = Engine.requests().size();
      listener.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, own));
      // The fallback shows up as a Start args line carrying --uninstalling, then an Uninstalling
      // line, while no Uninstall request may follow before.
      assertTrue(Engine.request("Start args", before, 10).contains("\"--uninstalling\""));
      Engine.request("Uninstalling", before, 10);
      assertTrue(since(before, "Uninstall ").isEmpty());
    } finally {
      int size = Engine.requests().size();
      ConfigService.setConfig(config);
      // Waits for a State request logged after the config was restored, so the tests after this
      // one start with an engine that answers.
      Engine.request("State", size, 20);
    }
  }

  /** Sockets of this machine connected to the port in a TCP state: 01 established, 08 closed by the other side only. */
  static long sockets(int port, String state) {
    // Each row splits into slot, local address, remote address and state, so c[2] is the remote
    // address and c[3] the state; the port is matched as four upper-case hex digits, e.g. 8080 as
    // :1F90. A table that cannot be read, such as tcp6 without IPv6, counts as empty.
    return Stream.of("/proc/net/tcp", "/proc/net/tcp6").flatMap(table -> {
      try {
        return Files.readAllLines(Path.of(table)).stream();
      } catch (IOException e) {
        return Stream.empty();
      }
    }).map(line -> line.trim().split("\\s+")).filter(c -> c.length > 3 && c[2].endsWith(String.format(":%04X", port)) && c[3].equals(state)).count();
  }

  @Test
  public void aFailingStateSubscriberLeavesThePollingRunning() throws Exception {
    Engine.ready();
    StateUpdatedListener failing = state -> {
      throw new IllegalStateException("subscriber");
    };
    BinaryStateService.getInstance().subscribe(failing);
    try {
      // Each pass waits for a State line after the current size, so three more polls must arrive
      // after the subscriber has thrown.
      for (int poll = 0; poll < 3; poll++) {
        Engine.request("State", Engine.requests().size(), 10);
      }
    } finally {
      BinaryStateService.getInstance().unsubscribe(failing);
    }
  }

  @Test
  public void theAppenderPostsAWarningWithItsMetadata() throws Exception {
    String url = System.getProperty("belterio.logReceiverUrl");
    // Keeps what follows the last colon, e.g. a URL ending in :9123 gives 9123.
    int port = Integer.parseInt(url.replaceAll(".*:", ""));
    Path received = Files.createTempFile("received", ".log");
    Process receiver = new ProcessBuilder("python3", Engine.STUBS.resolve("log-receiver/receiver.py").toString(), "" + port, received.toString()).start();
    try {
      // Polls until a connection to the port succeeds, that is until the receiver listens.
      Engine.waitFor(() -> {
        try (Socket socket = new Socket("127.0.0.1", port)) {
          return true;
        } catch (IOException e) {
          return false;
        }
      }, 10);
      // The line looked for below holds the unformatted template appender {}, so the post must
      // carry the pattern rather than appender test.
      LogManager.getLogger("com.belterio.eclipse.shared.tests").warn("appender {}", "test", new IOException("boom"));
      String[] line = new String[1];
      Engine.waitFor(() -> {
        try {
          line[0] = Files.readAllLines(received).stream().filter(l -> l.contains("appender {}")).findFirst().orElse(null);
          return line[0] != null;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }, 10);

      assertTrue(line[0].startsWith("/logs/WARN {"));
      // Everything after the path and its space is the JSON metadata.
      JsonObject metadata = JsonParser.parseString(line[0].substring("/logs/WARN ".length())).getAsJsonObject();
      assertEquals(Platform.getBundle("org.eclipse.platform").getVersion().toString(), metadata.get("ideVersion").getAsString());
      assertEquals(System.getProperty("os.name"), metadata.get("os").getAsString());
      assertEquals("boom", metadata.get("error_message").getAsString());
      // error_type is the exception class's toString, with its class prefix.
      assertEquals("class java.io.IOException", metadata.get("error_type").getAsString());
      // Once the receiver has closed the answered connection, the appender closes its side too.
      Engine.waitFor(() -> sockets(port, "01") == 0, 10);
      Engine.waitFor(() -> sockets(port, "08") == 0, 1);
    } finally {
      receiver.destroy();
    }
  }

  @Test
  public void engineArgumentsFollowThePreferences() throws Exception {
    Engine.ready();
    IPreferenceStore store = SharedPreferences.getPreferenceStore();
    BinaryRun run = new BinaryRun(new BinaryVersionFetcher());
    try {
      store.setValue(SharedPreferences.LOG_FILE_PATH_KEY, "");
      store.setValue(SharedPreferences.LOG_LEVEL_KEY, "");
      store.setValue(SharedPreferences.IGNORE_SSL_ERRORS_KEY, "TRUE");
      List<String> args = run.generateRunCommand(Map.of());
      // Empty log path and level and an upper-case TRUE add no flags: after the first element come
      // only these five fixed arguments.
      assertEquals(List.of("--client", "eclipse", "--no-lsp", "true", "--client-metadata"), args.subList(1, 6));
      assertFalse(args.contains("--log-file-path") || args.contains("--log-level") || args.contains("--tls_config"));

      store.setValue(SharedPreferences.LOG_FILE_PATH_KEY, "/tmp/engine.log");
      store.setValue(SharedPreferences.LOG_LEVEL_KEY, "debug");
      store.setValue(SharedPreferences.IGNORE_SSL_ERRORS_KEY, "true");
      args = run.generateRunCommand(Map.of());
      // indexOfSubList finds the six arguments side by side in this order, after the first
      // element; lower-case true is what adds --tls_config.
      assertTrue(Collections.indexOfSubList(args,
          List.of("--log-file-path", "/tmp/engine.log", "--log-level", "debug", "--tls_config", "true")) > 0);
    } finally {
      // Restores the defaults so later engine runs do not pick up these values.
      store.setToDefault(SharedPreferences.LOG_FILE_PATH_KEY);
      store.setToDefault(SharedPreferences.LOG_LEVEL_KEY);
      store.setToDefault(SharedPreferences.IGNORE_SSL_ERRORS_KEY);
    }
  }
}
