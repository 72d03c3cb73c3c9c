/*
 * Fetches source text for a batch of symbols the chat side chose, keyed by each symbol's id. parse
 * decodes the request with Gson. process maps every requested symbol to a SymbolText, keeping
 * request order. A missing request still gives a response, holding an empty list.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.GetSymbolsTextRequestPayload;
import com.belterio.eclipse.shared.api.chat.GetSymbolsTextResponsePayload;
import com.belterio.eclipse.shared.api.chat.SymbolText;
import com.belterio.eclipse.shared.api.chat.WorkspaceSymbolKind;
import com.belterio.eclipse.shared.api.services.SymbolsService;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class GetSymbolsTextHandler extends PayloadHandler<GetSymbolsTextRequestPayload, GetSymbolsTextResponsePayload> {
  private final Gson gson;

  public GetSymbolsTextHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Optional<GetSymbolsTextResponsePayload> process(Optional<GetSymbolsTextRequestPayload> data) {
    List<SymbolText> symbols = data.map(symbolTextQuery -> symbolTextQuery.getSymbols().stream().map(symbolTextRequest -> {
      // A File-kind symbol takes its whole file's text; every other kind takes only the text
      // inside its range in that file.
      var content = symbolTextRequest.getKind() == WorkspaceSymbolKind.File
        ? SymbolsService.getFileContent(symbolTextRequest.getAbsolutePath())
        : SymbolsService.getFileContent(symbolTextRequest.getAbsolutePath(), symbolTextRequest.getRange());
      // The request's id is echoed back so the caller can match each text to the symbol it asked
      // for.
      return new SymbolText(symbolTextRequest.getId(), content);
    }).collect(Collectors.toList())).orElseGet(Collections::emptyList);
    var response = new GetSymbolsTextResponsePayload(symbols);
    return Optional.of(response);
  }

  @Override
  public Optional<GetSymbolsTextRequestPayload> parse(JsonElement requestData) {
    return Optional.of(gson.fromJson(requestData, GetSymbolsTextRequestPayload.class));
  }
}
