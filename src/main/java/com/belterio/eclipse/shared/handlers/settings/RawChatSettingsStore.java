/*
 * Saves and loads chat settings as a single JSON string in SharedPreferences, using the given Gson
 * in both directions.
 */
package com.belterio.eclipse.shared.handlers.settings;

import com.google.gson.Gson;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class RawChatSettingsStore {

  private final Gson gson;

  public RawChatSettingsStore(Gson gson) {
    this.gson = gson;
  }

  public final void saveSettings(Map<String, Object> settings) {
    String rawSettings = gson.toJson(settings);
    SharedPreferences.setRawChatSettings(rawSettings);
  }

  public final Map<String, Object> loadSettings() {
    // Missing settings load as a new empty HashMap, and stored numbers come back as Double.
    return SharedPreferences.getRawChatSettings()
        .map(elem -> (Map<String, Object>) gson.fromJson(elem, (Type) Map.class))
        .orElse(new HashMap<>());
  }

}
