/*
 * Forwards an event name and its properties to the binary through the BinaryRequestFacade. parse
 * reads the JSON into a payload. process wraps that payload in an EventRequest and hands it to
 * executeRequest, doing nothing when no payload is present.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.EventRequest;
import com.belterio.eclipse.shared.api.chat.SendEventRequestPayload;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

public final class SendEventHandler extends PayloadHandler<SendEventRequestPayload, Object> {

  private final Gson gson;

  private final BinaryRequestFacade requestFacade;

  public SendEventHandler(Gson gson, BinaryRequestFacade requestFacade) {
    this.gson = gson;
    this.requestFacade = requestFacade;
  }

  @Override
  public final Optional<Object> process(Optional<SendEventRequestPayload> payload) {

    // Any result of executeRequest is discarded, and the handler's own result is empty in every
    // case.
    payload
        .map(event -> new EventRequest(event.getEventName(), event.getProperties()))
        .ifPresent(requestFacade::executeRequest);

    // We don't need to return anything, because the event is sent to the binary
    return Optional.empty();
  }

  @Override
  public final Optional<SendEventRequestPayload> parse(JsonElement payload) {
    SendEventRequestPayload parsedPayload = gson.fromJson(payload, SendEventRequestPayload.class);
    return Optional.ofNullable(parsedPayload);
  }
}
