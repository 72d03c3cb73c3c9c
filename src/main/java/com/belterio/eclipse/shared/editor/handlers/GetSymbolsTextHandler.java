/*
 * Turns each requested symbol into text and pairs that text with the symbol's id, keeping the
 * order of the request. File symbols get the whole file's content; all other kinds also pass their
 * range to SymbolsService. An absent payload still yields a response, holding an empty list.
 */
package com.belterio.eclipse.shared.editor.handlers;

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

public final class GetSymbolsTextHandler
    extends PayloadHandler<GetSymbolsTextRequestPayload, GetSymbolsTextResponsePayload> {

  private final Gson gson;

  public GetSymbolsTextHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<GetSymbolsTextResponsePayload> process(
      Optional<GetSymbolsTextRequestPayload> payload) {
    List<SymbolText> symbolTexts =
        payload
            .map(
                msg ->
                    msg.getSymbols().stream()
                        .map(
                            s -> {
                              // The kind alone decides whether the range is used: File ignores it,
                              // every other kind sends it along with the path.
                              String content =
                                  s.getKind() == WorkspaceSymbolKind.File
                                      ? SymbolsService.getFileContent(s.getAbsolutePath())
                                      : SymbolsService.getFileContent(s.getAbsolutePath(), s.getRange());
                              return new SymbolText(s.getId(), content);
                            })
                        .collect(Collectors.toList()))
            .orElseGet(Collections::emptyList);
    return Optional.of(new GetSymbolsTextResponsePayload(symbolTexts));
  }

  @Override
  public final Optional<GetSymbolsTextRequestPayload> parse(JsonElement payload) {
    return Optional.of(gson.fromJson(payload, GetSymbolsTextRequestPayload.class));
  }
}
