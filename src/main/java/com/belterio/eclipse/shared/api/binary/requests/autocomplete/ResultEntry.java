/*
 * One autocomplete result: replacement prefix and suffix text plus its CompletionMetadata.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

public class ResultEntry {
    public String new_prefix;
    public String old_suffix;
    public String new_suffix;
    public CompletionMetadata completion_metadata;
}
