/*
 * Builds the initial payload for the chat app: a fixed editor name, a dark-theme flag, every color
 * of the current theme as a hex string, the default font height and the server URL passed to the
 * constructor. Each theme helper falls back to a fixed default when the workbench has no current
 * theme.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.belterio.eclipse.shared.api.chat.InitPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.ui.PlatformUI;

public final class InitHandler extends NoRequestHandler<InitPayload> {

	private static final String ECLIPSE_EDITOR = "eclipse";
	private String serverUrl = null;

	/**
	 * @param serverUrl the server URL the chat app is given
	 */
	public InitHandler(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public final Optional<InitPayload> process(Optional<Object> payload) {
		return Optional.of(new InitPayload(ECLIPSE_EDITOR, isDarkTheme(), getThemeColors(), getDefaultFontSize(), serverUrl));
	}

	private static final boolean isDarkTheme() {
		var theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		if (theme == null) {
			return false;
		}
		var rgb = theme.getColorRegistry().getRGB("org.eclipse.ui.editors.foregroundColor");
		// Dark is assumed only when the editor foreground is pure white (255, 255, 255); any other
		// foreground, even a light grey, counts as light.
		return rgb.blue == 255 && rgb.red == 255 && rgb.green == 255;
	}

	private static final Map<String, String> getThemeColors() {
		var theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		if (theme == null) {
			return new HashMap<String, String>();
		}

		var colorRegistry = theme.getColorRegistry();
		// Keys come from a set, so toMap never meets a duplicate key.
		return colorRegistry.getKeySet().stream().collect(Collectors.toMap(c -> c, c -> {
			var rgb = colorRegistry.getRGB(c);
			// Each channel becomes two lowercase hex digits, so RGB(30, 144, 255) turns into
			// "#1e90ff".
			return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
		}));
	}

	private static final int getDefaultFontSize() {
		var theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		if (theme == null) {
			return 14;
		}
		var fontData = theme.getFontRegistry().defaultFont().getFontData();
		// Uses the height, in points, of the first font data entry, or 14 when there is none.
		return fontData.length > 0 ? fontData[0].getHeight() : 14;
	}
}
