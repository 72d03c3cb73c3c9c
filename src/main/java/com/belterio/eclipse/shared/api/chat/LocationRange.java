package com.belterio.eclipse.shared.api.chat;

/**
 * A range of zero-based lines, the end line included.
 */
public class LocationRange {
    private final int startLine;
    private final int endLine;

    public LocationRange(int startLine, int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
