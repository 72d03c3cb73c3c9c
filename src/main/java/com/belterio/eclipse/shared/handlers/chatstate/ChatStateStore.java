/*
 * Persists chat state as one JSON string in SharedPreferences, serialized and parsed with the
 * given Gson. Every operation reads or rewrites that whole string. Saving a conversation loads the
 * full state, updates it and writes it all back, and clearing writes an empty conversation map.
 */
package com.belterio.eclipse.shared.handlers.chatstate;

import com.google.gson.Gson;
import com.belterio.eclipse.shared.api.chat.ChatStateData;
import com.belterio.eclipse.shared.api.chat.ChatStateData.ChatConversation;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;

import java.util.HashMap;
import java.util.Optional;

public final class ChatStateStore {

  private final Gson gson;

  public ChatStateStore(Gson gson) {
    this.gson = gson;
  }

  public final void saveConversation(ChatConversation conversation) {
    ChatStateData chatState = this.loadState();
    // put replaces any conversation with the same id, so saving one conversation twice keeps a
    // single entry.
    chatState.getConversations().put(conversation.getId(), conversation);

    String rawChatState = this.gson.toJson(chatState);
    SharedPreferences.setRawConversationsData(rawChatState);
  }

  public final ChatStateData loadState() {
    Optional<String> rawChatStateData = SharedPreferences.getRawConversationsData();
    // With no stored string, the state starts from an empty HashMap of conversations.
    return rawChatStateData
        .map(rawChatState -> this.gson.fromJson(rawChatState, ChatStateData.class))
        .orElse(new ChatStateData(new HashMap<>()));
  }

  public final void clear() {
    final String clearedDataString = this.gson.toJson(new ChatStateData(new HashMap<>()));
    SharedPreferences.setRawConversationsData(clearedDataString);
  }
}
