/*
 * The kinds of context that a request can ask to gather.
 */
package com.belterio.eclipse.shared.api.chat;

public enum EnrichingContextType {
  Editor,
  Workspace,
  Diagnostics
}
