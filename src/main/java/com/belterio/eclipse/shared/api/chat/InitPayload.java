/*
 * Setup data for the chat view: the IDE name, whether a dark theme is active, a map of named
 * colors, the font size and the server URL. Every field is final and has no getter.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.Map;

public class InitPayload {
  private final String ide;
  private final boolean isDarkTheme;
  private final Map<String, String> colors;
  private final int fontSize;
  private final String serverUrl;

  public InitPayload(
      String ide,
      boolean isDarkTheme,
      Map<String, String> colors,
      int fontSize,
      String serverUrl) {
    this.ide = ide;
    this.isDarkTheme = isDarkTheme;
    this.colors = colors;
    this.fontSize = fontSize;
    this.serverUrl = serverUrl;
  }
}
