/*
 * Identifies one symbol whose source text is wanted, by an id, the file's absolute path, its kind
 * and its line and character range. The id is carried unchanged so that a matching SymbolText can
 * be paired with this request. All fields are final and set only by the constructor.
 */
package com.belterio.eclipse.shared.api.chat;

public final class SymbolTextRequest {
    private final String id;
    private final String absolutePath;
    private final WorkspaceSymbolKind kind;
    /**
     * The range locates the symbol inside the file named by absolutePath.
     */
    private final WorkspaceSymbolRange range;

    // Constructor to initialize the fields
    public SymbolTextRequest(String id, String absolutePath, WorkspaceSymbolKind kind, WorkspaceSymbolRange range) {
        this.id = id;
        this.absolutePath = absolutePath;
        this.kind = kind;
        this.range = range;
    }

    // Getter for id
    public final String getId() {
        return this.id;
    }

    // Getter for absolutePath
    public final String getAbsolutePath() {
        return this.absolutePath;
    }

    // Getter for kind
    public final WorkspaceSymbolKind getKind() {
        return this.kind;
    }

    // Getter for range
    public final WorkspaceSymbolRange getRange() {
        return this.range;
    }
}
