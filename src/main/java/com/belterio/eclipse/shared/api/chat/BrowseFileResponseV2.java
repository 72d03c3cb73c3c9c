/*
 * Holds a file's bytes as Base64 text together with its probed MIME type and the path it came
 * from; fromFilePath builds one by reading the whole file into memory.
 */
package com.belterio.eclipse.shared.api.chat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class BrowseFileResponseV2 {
    private final String base64Content;
    private final String mimeType;
    private final String path;

    public BrowseFileResponseV2(final String base64Content, final String mimeType, final String path) {
        this.base64Content = base64Content;
        this.mimeType = mimeType;
        this.path = path;
    }

    public String getBase64Content() {
        return base64Content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public static BrowseFileResponseV2 fromFilePath(final String path) {
        try {
            Path filePath = Paths.get(path);
            byte[] fileContent = Files.readAllBytes(filePath);
            String base64Content = Base64.getEncoder().encodeToString(fileContent);
            // probeContentType returns null when the type can't be determined, so getMimeType may
            // be null.
            String mimeType = Files.probeContentType(filePath);
            return new BrowseFileResponseV2(base64Content, mimeType, path);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
