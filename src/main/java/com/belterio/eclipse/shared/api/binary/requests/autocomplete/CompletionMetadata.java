/*
 * Per-result details held by ResultEntry; the boxed Boolean flags and the snippet map stay null
 * when absent.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

import java.util.Map;

public class CompletionMetadata {
    public CompletionKind completion_kind;
    public CompletionOrigin origin;
    public String detail;
    public Boolean is_cached;
    public Boolean deprecated;
    public Map<String, Object> snippet_context = null;
}
