/*
 * Maps each chat request to the handler registered for its command and turns the outcome into a
 * response carrying the request id.
 */
package com.belterio.eclipse.shared.chat;

import com.belterio.eclipse.shared.api.chat.ChatMessageRequest;
import com.belterio.eclipse.shared.api.chat.ChatMessageResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChatRouter {
  private static Logger logger = LogManager.getLogger(ChatRouter.class);

  private final Map<String, PayloadHandler<?, ?>> handlers;

  public ChatRouter(final Map<String, PayloadHandler<?, ?>> handlers) {
    this.handlers = handlers;
  }

  public final ChatMessageResponse dispatch(final ChatMessageRequest request) {
    // The raw type lets the parsed payload of any handler flow into that handler's process without
    // a cast.
    final PayloadHandler handler = this.handlers.get(request.getCommand());

    if (handler == null) {
      logger.warn("No Belterio Chat handler for "
          + request.getCommand()
          + ", known handlers are: "
          + Arrays.toString(this.handlers.keySet()
              .toArray(String[]::new)));
      // Unknown commands get an error response naming the command, and the known commands are
      // logged.
      return new ChatMessageResponse(
          request.getId(), "No handler for " + request.getCommand());
    }

    try {
      final Optional<?> responsePayload = handler.process(
          handler.parse(request.getData()));

      // An empty payload still yields a response carrying the id, so every request gets a reply;
      // an exception becomes an error response instead.
      return responsePayload.map(payload -> new ChatMessageResponse(request.getId(), payload))
          .orElseGet(() -> new ChatMessageResponse(request.getId()));
    }
    catch (final Exception e) {
      return new ChatMessageResponse(request.getId(), e);
    }
  }
}
