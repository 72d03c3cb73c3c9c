/*
 * An immutable pair of code and target line, read through its two getters.
 */
package com.belterio.eclipse.shared.api.chat;

/**
 * Code to insert before the given zero-based line.
 */
public class InsertCodeAtLineRequest {
    private final String code;
    /**
     * For example, 0 puts the code before the first line of the document.
     */
    private final int lineNumber;

    public InsertCodeAtLineRequest(String code, int lineNumber) {
        this.code = code;
        this.lineNumber = lineNumber;
    }

    public String getCode() {
        return code;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
