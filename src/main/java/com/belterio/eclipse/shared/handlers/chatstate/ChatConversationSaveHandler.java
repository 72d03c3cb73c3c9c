/*
 * Stores one chat conversation sent as JSON by passing it to the shared ChatStateStore, which
 * files it by its id. An absent or JSON-null payload saves nothing, and process returns an empty
 * result.
 */
package com.belterio.eclipse.shared.handlers.chatstate;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;
import com.belterio.eclipse.shared.api.chat.ChatStateData.ChatConversation;

import java.util.Optional;

public final class ChatConversationSaveHandler
    extends PayloadHandler<ChatConversation, Object> {

  private final Gson gson;

  private final ChatStateStore store;

  public ChatConversationSaveHandler(Gson gson, ChatStateStore store) {
    this.gson = gson;
    this.store = store;
  }

  @Override
  public final Optional<Object> process(Optional<ChatConversation> msgValue) {
    // Each save makes the store reload and rewrite the whole chat state.
    msgValue.ifPresent(this.store::saveConversation);
    return Optional.empty();
  }

  @Override
  public final Optional<ChatConversation> parse(JsonElement payload) {
    return Optional.ofNullable(gson.fromJson(payload, ChatConversation.class));
  }
}
