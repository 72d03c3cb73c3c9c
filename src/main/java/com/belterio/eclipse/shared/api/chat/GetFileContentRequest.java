package com.belterio.eclipse.shared.api.chat;

/**
 * Asks for the text of the file at the given path.
 */
public class GetFileContentRequest {
    private final String filePath;

    public GetFileContentRequest(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
