/*
 * Turns a parsed payload into an EventRequest built from its event name and properties and hands
 * it to the BinaryRequestFacade. An absent payload sends nothing, and process always returns an
 * empty result.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.EventRequest;
import com.belterio.eclipse.shared.api.chat.SendEventRequestPayload;

import java.util.Optional;

public final class SendEventHandler extends PayloadHandler<SendEventRequestPayload, Object> {
    private final Gson gson;
    private final BinaryRequestFacade requestFacade;

    public SendEventHandler(Gson gson, BinaryRequestFacade requestFacade) {
        this.gson = gson;
        this.requestFacade = requestFacade;
    }

    @Override
    public Optional<Object> process(final Optional<SendEventRequestPayload> maybePayload) {
        maybePayload
            .map(p -> new EventRequest(p.getEventName(), p.getProperties()))
            .ifPresent(requestFacade::executeRequest);

        return Optional.empty();
    }

    @Override
    public Optional<SendEventRequestPayload> parse(JsonElement request) {
        // A JSON null makes Gson return null, which becomes an empty Optional here.
        return Optional.ofNullable(gson.fromJson(request, SendEventRequestPayload.class));
    }
    
}
