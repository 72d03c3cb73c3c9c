/*
 * Answers a symbol search from the chat side with matching document symbols and workspace symbols.
 * process first fetches the path of the file in the active editor on the UI thread. It then hands
 * the query, that path and the result limit to SymbolsService. A failed search is logged and
 * answered with two empty lists, so only a missing request gives an empty result.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.GetSymbolsRequestPayload;
import com.belterio.eclipse.shared.api.chat.GetSymbolsResponsePayload;
import com.belterio.eclipse.shared.api.services.SymbolResult;
import com.belterio.eclipse.shared.api.services.SymbolsService;
import com.belterio.eclipse.shared.api.services.WorkspaceService;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.ArrayList;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class GetSymbolsHandler extends PayloadHandler<GetSymbolsRequestPayload, GetSymbolsResponsePayload> {
  private final Gson gson;
  private static Logger LOG = LogManager.getLogger(GetSymbolsHandler.class);

  public GetSymbolsHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Optional<GetSymbolsResponsePayload> process(Optional<GetSymbolsRequestPayload> data) {
    // get_symbols runs as a background job, and the active editor is only known on the UI thread.
    var currentOpenedFilePath = new String[1];
    // syncExec blocks until the UI thread has run the lambda, so the path is set before the search
    // starts; with no open editor it is an empty string.
    Display.getDefault().syncExec(() -> currentOpenedFilePath[0] = WorkspaceService.getCurrentOpenedFilePath().orElse(""));
    return data.map(symbolQuery -> {
      var query = symbolQuery.getQuery();
      var maxNum = symbolQuery.getMaxNumOfResults();
      try {
        SymbolResult result = SymbolsService.getWorkspaceSymbols(query, currentOpenedFilePath[0], maxNum);
        return new GetSymbolsResponsePayload(result.getDocumentSymbols(), result.getWorkspaceSymbols());
      } catch (Exception e) {
        LOG.error("Failed to get workspace symbols", e);
        // The caller still gets a well-formed response, just with no symbols.
        return new GetSymbolsResponsePayload(new ArrayList<>(), new ArrayList<>());
      }
    });
  }

  @Override
  public Optional<GetSymbolsRequestPayload> parse(JsonElement requestData) {
    return Optional.of(gson.fromJson(requestData, GetSymbolsRequestPayload.class));
  }


}
