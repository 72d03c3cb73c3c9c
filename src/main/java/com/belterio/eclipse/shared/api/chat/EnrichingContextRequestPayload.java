/*
 * Request naming the enriching context types to gather, together with untyped workspace commands;
 * only the types list has a getter.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class EnrichingContextRequestPayload {
  private List<EnrichingContextType> contextTypes;
  private List<Object> workspaceCommands;

  public EnrichingContextRequestPayload(
      List<EnrichingContextType> contextTypes, List<Object> workspaceCommands) {
    this.contextTypes = contextTypes;
    this.workspaceCommands = workspaceCommands;
  }

  public List<EnrichingContextType> getContextTypes() {
    return contextTypes;
  }
}
