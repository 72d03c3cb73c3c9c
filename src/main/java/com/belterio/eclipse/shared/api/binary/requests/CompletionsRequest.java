package com.belterio.eclipse.shared.api.binary.requests;

/**
 * The document text before and after the caret, and the file's absolute path.
 */
public class CompletionsRequest {
    public String before;
    public String after;
    public String fullFilename;
}
