/*
 * Builds the first payload the chat side receives: an editor identifier, a dark-theme flag, the
 * full theme color table, a font size and the server URL given at construction. Each part is read
 * fresh from the current workbench theme on every call. Each helper falls back to a fixed value
 * when no theme is set. The theme lookups go through PlatformUI, so process needs a running
 * workbench.
 */
package com.belterio.eclipse.shared.actions;

import com.belterio.eclipse.shared.api.chat.InitPayload;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

public final class InitHandler extends NoRequestHandler<InitPayload> {
  private static final String ECLIPSE_KEY = "eclipse";
  
  /**
   * Set once by the constructor and sent unchanged in every payload.
   */
  private String serverUrl = null;

  public InitHandler(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  @Override
  public Optional<InitPayload> process(Optional<Object> data) {
    return Optional.of(new InitPayload(ECLIPSE_KEY, isDarkTheme(), getThemeColors(), getFontSize(), serverUrl));
  }

  // True only when the editor foreground color is pure white.
  private static boolean isDarkTheme() {
    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    if (theme == null) {
      // Without a theme the editor is reported as light.
      return false;
    }
    RGB textColor = theme.getColorRegistry().getRGB("org.eclipse.ui.editors.foregroundColor");
    return (textColor.blue == 255 && textColor.red == 255 && textColor.green == 255);
  }

  private static Map<String, String> getThemeColors() {
    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    if (theme == null) {
      return new HashMap<>();
    }

    ColorRegistry registry = theme.getColorRegistry();
    // Every key in the color registry maps to a lowercase hex string; for example RGB(30, 144,
    // 255) becomes "#1e90ff".
    return registry.getKeySet().stream()
      .collect(Collectors.toMap(
        key -> key,
        key -> {
          RGB color = registry.getRGB(key);
          return String.format("#%02x%02x%02x", color.red, color.green, color.blue);
        }
      ));
  }

  private static int getFontSize() {
    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    if (theme == null) {
      // 14 is the fallback whenever no theme exists or the default font has no font data.
      return 14;
    }

    FontData[] fontData = theme.getFontRegistry().defaultFont().getFontData();
    if (fontData.length > 0) {
      // Only the first FontData entry counts; its height is in points.
      return fontData[0].getHeight();
    }
    return 14;
  }
}
