/*
 * Returns the saved chat state from the ChatStateStore for a request that carries no payload.
 */
package com.belterio.eclipse.shared.handlers.chatstate;

import com.belterio.eclipse.shared.api.chat.ChatStateData;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Optional;

public final class ChatStateGetHandler extends NoRequestHandler<ChatStateData> {

  private final ChatStateStore store;

  public ChatStateGetHandler(ChatStateStore store) {
    this.store = store;
  }

  @Override
  public final Optional<ChatStateData> process(Optional<Object> voidValue) {
    // loadState falls back to an empty conversation map when nothing was stored, so first use
    // still yields a value to wrap.
    ChatStateData chatState = store.loadState();
    return Optional.of(chatState);
  }
}
