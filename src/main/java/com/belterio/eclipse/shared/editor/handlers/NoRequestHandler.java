/*
 * Base for handlers whose requests carry no payload: parse ignores the JSON and always returns
 * empty, and since it is final no subclass can change that.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

public abstract class NoRequestHandler<ResponsePayload> extends PayloadHandler<Object, ResponsePayload> {

    @Override
    public final Optional<Object> parse(JsonElement payload) {
        return Optional.empty();
    }
}
