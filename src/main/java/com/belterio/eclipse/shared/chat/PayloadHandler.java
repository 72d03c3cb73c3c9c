/*
 * Base for command handlers: parse turns the request JSON into an optional payload, and process
 * turns that into an optional response payload.
 */
package com.belterio.eclipse.shared.chat;

import com.google.gson.JsonElement;

import java.util.Optional;

public abstract class PayloadHandler<RequestPayload, ResponsePayload> {

  public final Optional<ResponsePayload> handle(final JsonElement data) throws Exception {
    return this.process(this.parse(data));
  }

  public abstract Optional<RequestPayload> parse(JsonElement data);

  public abstract Optional<ResponsePayload> process(Optional<RequestPayload> data) throws Exception;

}
