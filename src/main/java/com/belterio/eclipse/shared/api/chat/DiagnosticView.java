package com.belterio.eclipse.shared.api.chat;

/**
 * Immutable view of one marker: its message, its 1-based line number and that line's text. Line
 * number 0 means the marker had no line.
 */
public final class DiagnosticView {
    private final String errorMessage;
    private final int lineNumber;
    private final String lineCode;

    // Constructor to initialize the fields
    public DiagnosticView(String errorMessage, int lineNumber, String lineCode) {
        this.errorMessage = errorMessage;
        this.lineNumber = lineNumber;
        this.lineCode = lineCode;
    }

    // Getter for errorMessage
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    // Getter for lineNumber
    public final int getLineNumber() {
        return this.lineNumber;
    }

    // Getter for lineCode
    public final String getLineCode() {
        return this.lineCode;
    }
}
