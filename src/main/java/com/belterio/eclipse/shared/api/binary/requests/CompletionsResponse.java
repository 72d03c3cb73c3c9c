/*
 * completions stays null when the reply has no such field.
 */
package com.belterio.eclipse.shared.api.binary.requests;

public class CompletionsResponse {
    public Completion[] completions;
}
