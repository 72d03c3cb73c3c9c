/*
 * Asks the binary, through BinaryRequestFacade, for the chat communicator address of the requested
 * kind and returns it as the server URL. A missing payload raises IllegalArgumentException.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.ChatCommunicatorAddressRequest;
import com.belterio.eclipse.shared.api.binary.requests.ChatCommunicatorAddressResponse;
import com.belterio.eclipse.shared.api.chat.ServerUrlRequest;
import com.belterio.eclipse.shared.api.chat.ServerUrlResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

public final class ServerUrlHandler
    extends PayloadHandler<ServerUrlRequest, ServerUrlResponse> {

  private final BinaryRequestFacade facade;
  private final Gson gson;

  public ServerUrlHandler(BinaryRequestFacade facade, Gson gson) {
    this.facade = facade;
    this.gson = gson;
  }

  @Override
  public final Optional<ServerUrlResponse> process(Optional<ServerUrlRequest> payload) {
    ServerUrlRequest forwardedPayload = payload.orElseThrow(() -> new IllegalArgumentException("ServerUrlRequest is null"));

    var req = new ChatCommunicatorAddressRequest(forwardedPayload.getKind());
    // A null answer leads to one retry with the same request object.
    ChatCommunicatorAddressResponse res = facade.executeRequest(req);
    if (res == null) {
      res = facade.executeRequest(req);
    }
    // If the retry is also null, ofNullable turns it into an empty response instead of an error.
    return Optional.ofNullable(res)
        .map(address -> new ServerUrlResponse(address.address));
  }

  @Override
  public final Optional<ServerUrlRequest> parse(JsonElement payload) {
    return Optional.ofNullable(gson.fromJson(payload, ServerUrlRequest.class));
  }
}
