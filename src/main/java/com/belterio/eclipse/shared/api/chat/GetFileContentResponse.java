package com.belterio.eclipse.shared.api.chat;

/**
 * The text of a file.
 */
public class GetFileContentResponse {
    private final String content;

    public GetFileContentResponse(String content) {
        this.content = content;
    }
}
