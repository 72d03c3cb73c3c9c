package com.belterio.eclipse.shared.api.chat;

/**
 * Asks for a new, empty file at the given path.
 */
public class CreateNewFileRequest {
    private final String path;

    public CreateNewFileRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
