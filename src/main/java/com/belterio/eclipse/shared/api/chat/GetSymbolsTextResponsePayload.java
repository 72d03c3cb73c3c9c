/*
 * Response carrying one id and its snippet for each symbol whose text was fetched.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class GetSymbolsTextResponsePayload {
  private List<SymbolText> symbols;

  public GetSymbolsTextResponsePayload(List<SymbolText> symbols) {
    this.symbols = symbols;
  }

  public List<SymbolText> getSymbols() {
    return symbols;
  }
}
