/*
 * Replaces the stored chat settings with a JSON object sent in the request. parse reads the
 * payload as a raw Map. process passes it to RawChatSettingsStore, which overwrites the whole
 * saved string instead of merging keys.
 */
package com.belterio.eclipse.shared.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;

public final class ChatSettingsSetHandler extends PayloadHandler<Map<String, Object>, Object> {
  private final Gson gson;

  private final RawChatSettingsStore settingsStore;

  public ChatSettingsSetHandler(Gson gson, RawChatSettingsStore settingsStore) {
    this.gson = gson;
    this.settingsStore = settingsStore;
  }

  @Override
  public final Optional<Object> process(Optional<Map<String, Object>> maybeChatSettings) {
    maybeChatSettings.ifPresent(this.settingsStore::saveSettings);
    return Optional.empty();
  }

  @Override
  public final Optional<Map<String, Object>> parse(JsonElement payload) {
    // The cast to Type selects Gson's generic overload so the result fits Map<String, Object>;
    // numbers in such an untyped map come back as Double.
    return Optional.ofNullable(gson.fromJson(payload, (Type) Map.class));
  }
}
