package com.belterio.eclipse.shared.api.chat;

/**
 * Categories of symbol, with Other for anything that fits none of them.
 */
public enum WorkspaceSymbolKind {
    Method,
    Function,
    Class,
    Interface,
    Property,
    File,
    Other
}
