/*
 * Finds or installs the binary. fetchBinary prefers the version already recorded as active. Only
 * when none is recorded does downloadLatest run: it reads the latest version string, downloads
 * that version's zip, unpacks it, marks the binary executable, and finally records the version as
 * active so later calls skip the download. Every IOException along the way becomes a
 * BelteRioDeadException.
 */
package com.belterio.eclipse.shared.api.binary.fetch;

import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioDeadException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns the path of a working binary: the one named in .active, or else the latest version
 * from the bundle server, downloaded as a zip to bundleFullPath(version) and unpacked beside it.
 * The zip is fetched from "<bundle server url>/<version>/<target>/BelteRio.zip", the same
 * relative path it is stored under locally.
 */
public class BinaryVersionFetcher {
    static Logger logger = LogManager.getLogger(BinaryVersionFetcher.class);

    public String fetchBinary() {
        // orElseGet keeps the download lazy, so it runs only when no active version is found.
        return BinaryFetchUtils.activeVersion().map(BinaryVersion::getVersionFullPath).orElseGet(this::downloadLatest);
    }

    private String downloadLatest() {
        try {
            String version;
            // The version string is read first because it names both the local bundle path and the
            // download URL.
            try (InputStream versionStream = open(BinaryFetchUtils.getBelteRioBundleVersionUrl())) {
                version = BinaryFetchUtils.readContent(versionStream);
            }
            Path bundle = Paths.get(BinaryFetchUtils.bundleFullPath(version));
            Files.createDirectories(bundle.getParent());
            // For example, a server URL S, version V and target T give "S/V/T/" followed by the
            // zip's local file name.
            String bundleUrl = String.format("%s/%s/%s/%s", BinaryFetchUtils.getBundleServerUrl(), version, BinaryFetchUtils.TARGET_NAME, bundle.getFileName());
            logger.info(String.format("Downloading binary version %s from %s", version, bundleUrl));
            try (InputStream bundleStream = open(bundleUrl)) {
                // REPLACE_EXISTING means a zip left at this path by an earlier run is overwritten
                // instead of failing.
                Files.copy(bundleStream, bundle, StandardCopyOption.REPLACE_EXISTING);
            }
            unzip(bundle, bundle.getParent());
            String binaryPath = BinaryFetchUtils.versionFullPath(version);
            // Files.copy does not carry permissions out of a zip, so the execute bit is set here.
            Paths.get(binaryPath).toFile().setExecutable(true);
            // The active file is written last, so a download that fails earlier leaves no active
            // version and the next call downloads again.
            Files.write(BinaryFetchUtils.getActiveVersionPath(), version.getBytes(StandardCharsets.UTF_8));
            return binaryPath;
        } catch (IOException e) {
            throw new BelteRioDeadException(e, "Failed to download the binary");
        }
    }

    private static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // When either timeout expires, an IOException is thrown, and downloadLatest wraps it.
        connection.setConnectTimeout(BinaryFetchUtils.REMOTE_CONNECTION_TIMEOUT);
        connection.setReadTimeout(BinaryFetchUtils.BINARY_READ_TIMEOUT);
        return connection.getInputStream();
    }

    private static void unzip(Path zip, Path targetDirectory) throws IOException {
        try (ZipInputStream zipStream = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
                Path target = targetDirectory.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created because a file entry may come before its directory
                    // entry, or have none.
                    Files.createDirectories(target.getParent());
                    // Copying from the zip stream reads only the current entry's bytes before the
                    // loop moves on.
                    Files.copy(zipStream, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
