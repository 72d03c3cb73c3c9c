/*
 * Fixed set of three completion kinds carried in CompletionMetadata.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

public enum CompletionKind {
    Classic,
    Line,
    Snippet
}
