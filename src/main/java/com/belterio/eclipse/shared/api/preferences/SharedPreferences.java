/*
 * Static access to the plugin's instance-scoped preference store. It reads the log and SSL
 * settings and reads and writes the raw chat conversation and chat settings strings. It also
 * serves the suggestion color, falling back to a gray default once initializeDefaults has
 * registered it. Both chat setters write through to disk straight away by calling save.
 */
package com.belterio.eclipse.shared.api.preferences;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class SharedPreferences {
  public static final String LOG_FILE_PATH_KEY = "logFilePath";
  public static final String LOG_LEVEL_KEY = "logLevel";
  public static final String IGNORE_SSL_ERRORS_KEY = "ignoreSSLErrors";
  public static final String SUGGESTION_COLOR_KEY = "suggestionColor";
  /**
   * Built with the display of whichever thread first loads this class, and shared by every later
   * use of the default.
   */
  public static final Color SUGGESTION_COLOR_DEFAULT = new Color(Display.getCurrent(), 127, 127, 127);
  public static final String CHAT_CONVERSATIONS_KEY = "com.belterio.chat.conversations.v2";
  public static final String CHAT_SETTINGS_KEY = "com.belterio.chat.settings";
  /**
   * Single store behind every getter and setter in this class; getPreferenceStore hands the same
   * object to callers.
   */
  private static IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.belterio.eclipse");


  public static String getLogFilePath() {
    return store.getString(LOG_FILE_PATH_KEY);
  }

  public static String getLogLevel() {
    return store.getString(LOG_LEVEL_KEY);
  }

  public static String getIgnoreSSLErrors() {
    return store.getString(IGNORE_SSL_ERRORS_KEY);
  }

  public static Optional<String> getRawConversationsData() {
    return Optional.ofNullable(store.getString(CHAT_CONVERSATIONS_KEY));
  }

  public static void setRawConversationsData(String rawData) {
    store.setValue(CHAT_CONVERSATIONS_KEY, rawData);
    // Saved at once so the conversation data survives a workbench exit.
    save();
  }

  public static Optional<String> getRawChatSettings() {
    return Optional.ofNullable(store.getString(CHAT_SETTINGS_KEY));
  }

  public static void setRawChatSettings(String settings) {
    store.setValue(CHAT_SETTINGS_KEY, settings);
    save();
  }

  /**
   * Writes the store to disk: the instance preferences are not flushed when the workbench exits.
   */
  private static void save() {
    try {
      ((ScopedPreferenceStore) store).save();
    } catch (IOException e) {
      // The failure is only printed; the new value stays in the in-memory store even though it was
      // not written to disk.
      e.printStackTrace();
    }
  }

  public static Color getSuggestionColor() {
    // Each call builds a new Color from the stored RGB, or from the registered default when no
    // value is stored.
    return new Color(Display.getCurrent(), PreferenceConverter.getColor(store, SUGGESTION_COLOR_KEY));
  }

  public static void initializeDefaults() {
    // Registers gray (127, 127, 127) as the default that getSuggestionColor returns until the user
    // stores another color.
    PreferenceConverter.setDefault(store, SUGGESTION_COLOR_KEY, SUGGESTION_COLOR_DEFAULT.getRGB());

  }

  public static IPreferenceStore getPreferenceStore() {
    return store;
  }
}
