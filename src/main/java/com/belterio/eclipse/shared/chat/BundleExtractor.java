/*
 * Unpacks the gzip-compressed tar archive packed inside the OSGi bundle into a target directory on
 * disk. extract looks the archive up as a bundle resource and throws IllegalStateException when it
 * is absent. extractTar then creates the directory and walks the entries, handing each to
 * extractEntry, which writes directories and files beneath the target.
 */
package com.belterio.eclipse.shared.chat;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

public class BundleExtractor {

  private static Logger logger = LogManager.getLogger(BundleExtractor.class);

  private static final String bundlePath = "/main/resources/chat-bundle.tar.gz";

  public static void extract(final Bundle bundle, final Path targetDir) throws Exception {
    final URL resource = bundle.getResource(bundlePath);
    if (resource == null) {
      throw new IllegalStateException("Failed to find chat bundle: " + bundlePath);
    }

    try (final InputStream resourceStream = resource.openStream()) {
      if (resourceStream == null) {
        throw new IllegalStateException("Failed to find chat bundle: " + bundlePath);
      }
      extractTar(resourceStream, targetDir);
    }
  }

  private static void extractTar(final InputStream inputStream, final Path targetDir) throws Exception {
    Files.createDirectories(targetDir);
    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(inputStream);
        TarArchiveInputStream tarInputStream = new TarArchiveInputStream(gzipIn)) {
      TarArchiveEntry entry;
      while ((entry = tarInputStream.getNextTarEntry()) != null) {
        extractEntry(entry, tarInputStream, targetDir);
      }
    }
  }

  private static void extractEntry(TarArchiveEntry entry,
      TarArchiveInputStream tarInputStream, Path targetDir) throws Exception {
    // An entry name such as ../x normalizes to a path beside the target directory, so the check
    // below drops it with a warning instead of writing it.
    Path targetFile = targetDir.resolve(entry.getName());
    // Skip entries that would be written outside of the target directory.
    if (!targetFile.normalize().startsWith(targetDir)) {
      logger.warn(
          "Bad tar entry: " + "Entry " + targetFile.toAbsolutePath().toString() + " is outside of the target directory");
      return;
    }
    if (entry.isDirectory()) {
      Files.createDirectories(targetFile);
    }
    else {
      // Parent directories are created here too, because an archive need not list a directory
      // entry before the files inside it.
      Path parent = targetFile.getParent();
      if (!Files.exists(parent)) {
        Files.createDirectories(parent);
      }

      // Reading to end on the tar stream yields only the current entry's content, so the loop in
      // extractTar moves on to the next entry.
      byte[] bytes = tarInputStream.readAllBytes();
      Files.write(targetFile, bytes);
    }
  }

}
