package com.belterio.eclipse.shared.api.chat;

public final class WorkspaceSymbolRange {
    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;

    // Constructor to initialize the fields
    public WorkspaceSymbolRange(int startLine, int startCharacter, int endLine, int endCharacter) {
        this.startLine = startLine;
        this.startCharacter = startCharacter;
        this.endLine = endLine;
        this.endCharacter = endCharacter;
    }

    /**
     * Every field is set to 0, which gives an empty range at the first position.
     */
    public WorkspaceSymbolRange() {
        this.startLine=0;
        this.startCharacter=0;
        this.endLine=0;
        this.endCharacter=0;
    }

    // Getters for each field
    public final int getStartLine() {
        return this.startLine;
    }

    public final int getStartCharacter() {
        return this.startCharacter;
    }

    public final int getEndLine() {
        return this.endLine;
    }

    public final int getEndCharacter() {
        return this.endCharacter;
    }
}
