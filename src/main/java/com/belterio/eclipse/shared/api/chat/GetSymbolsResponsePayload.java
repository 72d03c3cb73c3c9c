/*
 * Symbol search result kept as two separate lists, one of symbols in the document and one of
 * symbols across the workspace.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class GetSymbolsResponsePayload {
    private List<WorkspaceSymbol> documentSymbols;
    private List<WorkspaceSymbol> workspaceSymbols;

    public GetSymbolsResponsePayload(List<WorkspaceSymbol> documentSymbols, List<WorkspaceSymbol> workspaceSymbols) {
        this.documentSymbols = documentSymbols;
        this.workspaceSymbols = workspaceSymbols;
    }
}
