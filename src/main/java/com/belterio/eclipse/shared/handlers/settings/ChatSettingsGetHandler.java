/*
 * Returns the stored chat settings map from RawChatSettingsStore for a request with no payload;
 * the store yields an empty map when no settings were ever saved.
 */
package com.belterio.eclipse.shared.handlers.settings;

import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Map;
import java.util.Optional;

public final class ChatSettingsGetHandler extends NoRequestHandler<Map<String, Object>> {

  private final RawChatSettingsStore settingsStore;

  public ChatSettingsGetHandler(RawChatSettingsStore settingsStore) {
    this.settingsStore = settingsStore;
  }

  @Override
  public final Optional<Map<String, Object>> process(Optional<Object> voidValue) {
    return Optional.of(this.settingsStore.loadSettings());
  }

}
