/*
 * One symbol search hit: its name, its kind, the file it lies in as both an absolute and a
 * relative path, and its line and character range. Instances are immutable, and
 * GetSymbolsResponsePayload carries lists of them for document and workspace results. Both paths
 * are stored as passed, with no check that they name the same file.
 */
package com.belterio.eclipse.shared.api.chat;

public final class WorkspaceSymbol {
    private final String name;
    private final WorkspaceSymbolKind kind;
    private final String absolutePath;
    private final String relativePath;
    private final WorkspaceSymbolRange range;

    // Constructor to initialize the fields
    public WorkspaceSymbol(String name, WorkspaceSymbolKind kind, String absolutePath, String relativePath, WorkspaceSymbolRange range) {
        this.name = name;
        this.kind = kind;
        this.absolutePath = absolutePath;
        this.relativePath = relativePath;
        this.range = range;
    }

    // Getter for name
    public final String getName() {
        return this.name;
    }

    // Getter for kind
    public final WorkspaceSymbolKind getKind() {
        return this.kind;
    }

    // Getter for absolutePath
    public final String getAbsolutePath() {
        return this.absolutePath;
    }

    // Getter for relativePath
    public final String getRelativePath() {
        return this.relativePath;
    }

    // Getter for range
    public final WorkspaceSymbolRange getRange() {
        return this.range;
    }
}
