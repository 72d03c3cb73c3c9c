/*
 * Resolves where the BelteRio executable, its zip bundle and the .active marker live on disk,
 * builds the download URLs from system properties or ConfigService, and reads the active version
 * back. Every path helper starts from getBaseDirectory, so the environment variables and the
 * self-hosted flag decide all locations. The platform-dependent parts of the paths come from
 * TARGET_NAME and EXECUTABLE_NAME, which are computed once when the class loads. activeVersion
 * reads the first line of .active and returns it only if it is not BAD_VERSION and BinaryValidator
 * reports the executable at that path as working.
 */
package com.belterio.eclipse.shared.api.binary.fetch;

import com.belterio.eclipse.shared.api.services.ConfigService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryFetchUtils {
  static Logger logger = LogManager.getLogger(BinaryFetchUtils.class);
  /**
   * activeVersion treats a .active file naming this version as if no version were active.
   */
  public static final String BAD_VERSION = "4.0.47";
  /**
   * Static fields initialize in declaration order when the class loads, so getDistributionName
   * runs then; an unrecognized os.name makes it throw, and initialization of the whole class
   * fails.
   */
  public static final String TARGET_NAME = getDistributionName();
  public static final String EXECUTABLE_NAME = getExeName();
  public static final String USER_HOME_PATH_PROPERTY = "user.home";
  /**
   * Self-hosted setups use a separate folder under user.home; the flag is read from ConfigService
   * at class load, so later config changes don't move the folder.
   */
  public static final String BELTERIO_FOLDER_NAME = ConfigService.CONFIG.isSelfHosted() ? ".belterio-eclipse-enterprise" : ".belterio-eclipse";
  public static final String REMOTE_BASE_URL_PROPERTY = "BELTERIO_REMOTE_BASE_URL";
  public static final String REMOTE_VERSION_URL_PROPERTY = "BELTERIO_REMOTE_VERSION_URL";
  public static final int REMOTE_CONNECTION_TIMEOUT = 5000;
  public static final int BINARY_READ_TIMEOUT = 300000;
  public static final String BELTERIO_BINARY_DIR_NAME = ConfigService.CONFIG.isSelfHosted() ? "belterio-eclipse-selfhosted" : "belterio-eclipse";
  public static final String BELTERIO_BINARY_LOCATION = System.getenv("BELTERIO_BINARY_LOCATION");
  public static final String BELTERIO_DATA_LOCATION = System.getenv("BELTERIO_DATA_LOCATION");

  /**
   * Precedence is BELTERIO_BINARY_LOCATION, then BELTERIO_DATA_LOCATION, then user.home. An empty
   * variable counts as unset. Both variables are read only once, at class load.
   */
  public static Path getBaseDirectory() {
    if (BELTERIO_BINARY_LOCATION != null && !BELTERIO_BINARY_LOCATION.isEmpty()) {
      // Environment locations get BELTERIO_BINARY_DIR_NAME appended. The user.home fallback uses
      // BELTERIO_FOLDER_NAME instead.
      return Paths.get(expandTilde(BELTERIO_BINARY_LOCATION).toString(), BELTERIO_BINARY_DIR_NAME);
    } else if (BELTERIO_DATA_LOCATION != null && !BELTERIO_DATA_LOCATION.isEmpty()) {
      return Paths.get(expandTilde(BELTERIO_DATA_LOCATION).toString(), BELTERIO_BINARY_DIR_NAME);
    } else {
      return Paths.get(System.getProperty(BinaryFetchUtils.USER_HOME_PATH_PROPERTY), BinaryFetchUtils.BELTERIO_FOLDER_NAME);
    }
  }

  private static Path expandTilde(String path) {
    if (path.startsWith("~/") || path.startsWith("~\\")) {
      // "~/x" or "~\x" becomes user.home joined with "x"; only a tilde followed by a separator is
      // expanded, so "~user/x" stays a literal path relative to the working directory.
      return Paths.get(System.getProperty(USER_HOME_PATH_PROPERTY), path.substring(2)).normalize();
    }
    return Paths.get(path).normalize();
  }

  public static Path getActiveVersionPath() {
    return getBaseDirectory().resolve(".active");
  }

  public static String getServerUrl() {
    // The system property, read on every call unlike the environment variables, overrides the
    // configured server URL.
    return Optional.ofNullable(System.getProperty(REMOTE_BASE_URL_PROPERTY)).orElse(ConfigService.CONFIG.getServerUrl());
  }

  public static String versionFullPath(String version) {
    // Example: "<base>/<version>/x86_64-unknown-linux-musl/BelteRio".
    return Paths.get(getBaseDirectory().toString(), version, TARGET_NAME, EXECUTABLE_NAME).toString();
  }

  public static String getBelteRioBundleVersionUrl() {
    // The version URL property wins outright; otherwise "/version" is appended to the bundle
    // server URL, so REMOTE_BASE_URL_PROPERTY also shapes this URL when set.
    return Optional.ofNullable(System.getProperty(REMOTE_VERSION_URL_PROPERTY)).orElse(getBundleServerUrl() + "/version");
  }

  public static String getBundleServerUrl() {
    // Here REMOTE_BASE_URL_PROPERTY replaces the whole bundle URL, bundles path included, while
    // getServerUrl uses the same property as the plain server URL.
    return Optional.ofNullable(System.getProperty(REMOTE_BASE_URL_PROPERTY)).orElse(ConfigService.CONFIG.getServerUrl() + ConfigService.CONFIG.getBundlesUrlPath());
  }

  private static String getExeName() {
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.contains("win")) {
      return "BelteRio.exe";
    } else {
      return "BelteRio";
    }
  }

  private static String getDistributionName() {
    String arch = System.getProperty("os.arch");
    // Any os.arch containing "32" maps to i686 and everything else to x86_64, except exactly
    // "aarch64", which is kept; for example "amd64" on Linux gives "x86_64-unknown-linux-musl".
    String architecture = (arch != null && arch.contains("32")) ? "i686" : "x86_64";
    if ("aarch64".equals(arch)) {
      architecture = arch;
    }

    String vendor;
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.contains("win")) {
      vendor = "pc-windows-gnu";
    } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
      vendor = "unknown-linux-musl";
    } else if (osName.contains("mac")) {
      vendor = "apple-darwin";
    } else {
      throw new RuntimeException("Platform was not recognized as any of Windows, macOS, Linux, FreeBSD");
    }
    return architecture + "-" + vendor;
  }

  public static String bundleFullPath(String version) {
    // The zip sits beside the executable in the same version/target folder, so this path and
    // versionFullPath differ only in the last name.
    return Paths.get(BinaryFetchUtils.getBaseDirectory().toString(), version, TARGET_NAME, "BelteRio.zip").toString();
  }

  public static String readContent(InputStream responseStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] copyBuffer = new byte[1024];
    int bytesRead;
    // Copies the whole stream into memory in 1024-byte chunks until end of stream; the stream is
    // not closed here.
    while ((bytesRead = responseStream.read(copyBuffer)) != -1) {
      baos.write(copyBuffer, 0, bytesRead);
    }
    // Decodes as UTF-8 and trims, so a trailing newline in a response such as a version number is
    // dropped.
    return baos.toString(StandardCharsets.UTF_8.name()).trim();
  }

  public static Optional<BinaryVersion> activeVersion() {
    List<String> content = readActiveFile();
    // A missing, empty or unreadable .active file yields no lines and so no active version.
    if (content.size() == 0) {
      return Optional.empty();
    }
    // Only the first line counts; any further lines are ignored.
    String version = content.get(0);

    if (version.equals(BAD_VERSION)) {
      return Optional.empty();
    }

    BinaryVersion binaryVersion = new BinaryVersion(version);
    BinaryValidator binaryValidator = new BinaryValidator();
    // A version whose executable fails the check is logged and reported as empty, the same result
    // callers get for a missing file.
    if (!binaryValidator.isWorking(binaryVersion.getVersionFullPath())) {
      logger.warn("Version in .active file is not working");
      return Optional.empty();
    }

    return Optional.of(binaryVersion);
  }

  private static List<String> readActiveFile() {
    Path activePath = getActiveVersionPath();
    List<String> lines = new ArrayList<>();
    if (activePath.toFile().exists()) {
      try {
        // A read failure is logged and swallowed, leaving the empty list.
        lines = Files.readAllLines(activePath);
      } catch (IOException e) {
        logger.warn("Failed to read .active file", e);
      }
    }
    return lines;
  }
}
