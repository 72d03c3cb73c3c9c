/*
 * Runs a workspace symbol search for the request's query and splits the hits into those in the
 * file currently open in the editor and those in other files, returning both lists. The open
 * file's path comes from WorkspaceService and is matched without regard to case against each
 * symbol's absolute path. An empty payload gives an empty response.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.GetSymbolsRequestPayload;
import com.belterio.eclipse.shared.api.chat.GetSymbolsResponsePayload;
import com.belterio.eclipse.shared.api.chat.WorkspaceSymbol;
import com.belterio.eclipse.shared.api.services.SymbolsService;
import com.belterio.eclipse.shared.api.services.WorkspaceService;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class GetSymbolsHandler
    extends PayloadHandler<GetSymbolsRequestPayload, GetSymbolsResponsePayload> {

  private final Gson gson;

  public GetSymbolsHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<GetSymbolsResponsePayload> process(
      Optional<GetSymbolsRequestPayload> payload) {
    // Read once before mapping, so every symbol is compared against the same path.
    String currentPath = WorkspaceService.getCurrentOpenedFilePath().orElse("");
    return payload.map(
        msg -> {
          String query = msg.getQuery();
          // The limit goes to the search before the split, so it bounds the two lists together
          // rather than each one.
          int maxNumOfResults = msg.getMaxNumOfResults();
          // With a null path every symbol, file-name fill-up included, is in the second list.
          List<WorkspaceSymbol> symbols = SymbolsService.getWorkspaceSymbols(query, null, maxNumOfResults).getWorkspaceSymbols();

          // partitioningBy always creates both the true and the false key, so both get calls below
          // return lists, possibly empty. For an open file /ws/A.java, a symbol in /WS/a.java
          // lands in the true list and one in /ws/B.java in the false list.
          Map<Boolean, List<WorkspaceSymbol>> symbolsByOpenedFile =
              symbols.stream()
                  .collect(
                      Collectors.partitioningBy(
                          s -> {
                            var absolutePath = s.getAbsolutePath().toLowerCase();
                            return absolutePath.equals(currentPath.toLowerCase());
                          }));
          /*
           * Both paths are compared in lower case
           */
          List<WorkspaceSymbol> openedFileSymbols = symbolsByOpenedFile.get(true);
          List<WorkspaceSymbol> otherFilesSymbols = symbolsByOpenedFile.get(false);

          return new GetSymbolsResponsePayload(openedFileSymbols, otherFilesSymbols);
        });
  }

  @Override
  public final Optional<GetSymbolsRequestPayload> parse(JsonElement payload) {
    return Optional.of(gson.fromJson(payload, GetSymbolsRequestPayload.class));
  }
}
