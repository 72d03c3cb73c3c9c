package com.belterio.eclipse.shared.api.chat;

/**
 * The selected code with its first and last line, both 1-based.
 */
public class GetSelectedCodeResponsePayload {
    private final String code;
    private final int startLine;
    private final int endLine;

    public GetSelectedCodeResponsePayload(String code, int startLine, int endLine) {
        this.code = code;
        this.startLine = startLine;
        this.endLine = endLine;
    }
}
