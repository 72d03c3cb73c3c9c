/*
 * Looks up the address of a chat communicator of the requested kind through the binary request
 * facade and returns it to the chat side. parse decodes the request with Gson. process builds the
 * address request from the kind and sends it, and sends it a second time if the first answer is
 * null. After two null answers the result is empty.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.ChatCommunicatorAddressRequest;
import com.belterio.eclipse.shared.api.binary.requests.ChatCommunicatorAddressResponse;
import com.belterio.eclipse.shared.api.chat.ServerUrlRequest;
import com.belterio.eclipse.shared.api.chat.ServerUrlResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

public final class ServerUrlHandler extends PayloadHandler<ServerUrlRequest, ServerUrlResponse> {
  private final BinaryRequestFacade binaryRequestFacade;
  private final Gson gson;

  public ServerUrlHandler(BinaryRequestFacade binaryRequestFacade, Gson gson) {
    this.binaryRequestFacade = binaryRequestFacade;
    this.gson = gson;
  }

  @Override
  public Optional<ServerUrlResponse> process(Optional<ServerUrlRequest> data) {
    // A missing request fails fast with an exception, unlike a null answer from the facade, which
    // only yields an empty result.
    var communicatorData = data.orElseThrow(() -> new IllegalArgumentException("ServerUrlRequest is null"));

    ChatCommunicatorAddressRequest request = new ChatCommunicatorAddressRequest(communicatorData.getKind());
    ChatCommunicatorAddressResponse response = binaryRequestFacade.executeRequest(request);

    // Retry once if the first request gave no answer.
    if (response == null) {
      response = binaryRequestFacade.executeRequest(request);
    }

    // Only the address field of the answer goes into the response.
    return Optional.ofNullable(response).map(res -> new ServerUrlResponse(res.address));
  }

  @Override
  public Optional<ServerUrlRequest> parse(JsonElement requestData) {
    return Optional.ofNullable(gson.fromJson(requestData, ServerUrlRequest.class));
  }
}
