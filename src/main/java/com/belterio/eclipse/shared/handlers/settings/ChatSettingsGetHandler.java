package com.belterio.eclipse.shared.handlers.settings;

import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Map;
import java.util.Optional;

public final class ChatSettingsGetHandler extends NoRequestHandler<Map<String, Object>> {

  private final RawChatSettingsStore settings;

  public ChatSettingsGetHandler(RawChatSettingsStore settings) {
    this.settings = settings;
  }

  /**
   * Ignores the request value and always answers with the stored settings, or an empty map when
   * none are stored.
   */
  @Override
  public final Optional<Map<String, Object>> process(Optional<Object> voidValue) {
    Map<String, Object> settings = this.settings.loadSettings();
    return Optional.of(settings);
  }

}
