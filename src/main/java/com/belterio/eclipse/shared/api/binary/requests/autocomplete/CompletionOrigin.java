/*
 * Fixed set of completion sources referenced by CompletionMetadata.origin.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

public enum CompletionOrigin {
    LOCAL,
    CLOUD,
    CLOUD2,
    VANILLA,
    VANILLA_KEYWORD,
    LSP,
    UNKNOWN,
    ANBU,
}
