/*
 * Request for the source text of the listed symbols, each identified by its own id.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class GetSymbolsTextRequestPayload {
  private List<SymbolTextRequest> symbols;

  public GetSymbolsTextRequestPayload(List<SymbolTextRequest> symbols) {
    this.symbols = symbols;
  }

  public List<SymbolTextRequest> getSymbols() {
    return this.symbols;
  }
}
