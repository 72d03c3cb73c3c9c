/*
 * Pairs a symbol id with its fetched source snippet, so that results can be matched to
 * SymbolTextRequest ids.
 */
package com.belterio.eclipse.shared.api.chat;

public final class SymbolText {
    private final String id;
    private final String snippet;

    public SymbolText(String id, String snippet) {
        this.id = id;
        this.snippet = snippet;
    }

    public final String getId() {
        return this.id;
    }

    public final String getSnippet() {
        return this.snippet;
    }
}
