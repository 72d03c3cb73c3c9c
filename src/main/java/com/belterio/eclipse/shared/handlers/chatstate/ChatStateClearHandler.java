/*
 * Clears all saved chat conversations through the shared ChatStateStore each time it runs,
 * ignoring its input and returning an empty result.
 */
package com.belterio.eclipse.shared.handlers.chatstate;

import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Optional;

public final class ChatStateClearHandler extends NoRequestHandler<Object> {

  private final ChatStateStore store;

  public ChatStateClearHandler(ChatStateStore store) {
    this.store = store;
  }

  @Override
  public final Optional<Object> process(Optional<Object> voidValue) {
    // The store writes an empty conversation map instead of deleting the stored value.
    this.store.clear();
    return Optional.empty();
  }
}
