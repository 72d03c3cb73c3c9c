package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.chat.WorkspaceSymbol;

import java.util.List;

/**
 * Symbols found by SymbolsService, split into those of the current file and those of other files.
 */
public class SymbolResult {
    private final List<WorkspaceSymbol> documentSymbols;
    private final List<WorkspaceSymbol> workspaceSymbols;

    public SymbolResult(List<WorkspaceSymbol> documentSymbols, List<WorkspaceSymbol> workspaceSymbols) {
        this.documentSymbols = documentSymbols;
        this.workspaceSymbols = workspaceSymbols;
    }

    public List<WorkspaceSymbol> getDocumentSymbols() {
        return documentSymbols;
    }

    public List<WorkspaceSymbol> getWorkspaceSymbols() {
        return workspaceSymbols;
    }
}
