package com.belterio.eclipse.shared.api.chat;

/**
 * The chosen file's text and its path.
 */
public class BrowseFileResponse {
    private final String code;
    private final String path;

    public BrowseFileResponse(String code, String path) {
        this.code = code;
        this.path = path;
    }
}
