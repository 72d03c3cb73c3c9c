package com.belterio.eclipse.shared.api.chat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

/**
 * On Windows, the Edge browser gives the chat app no working navigator.clipboard.writeText, so it
 * is replaced by one that writes through the SWT clipboard. Elsewhere this does nothing.
 * Creating it again replaces the earlier browser function of the same name.
 */
public class WindowsClipboardPolyfill {
  private static final String WRITE_TEXT_FUNCTION_NAME = "belterioEclipseClipboardWriteText";

  public WindowsClipboardPolyfill(final Browser browser) {
    if (!"win32".equals(SWT.getPlatform())) {
      return;
    }
    new BrowserFunction(browser, WRITE_TEXT_FUNCTION_NAME) {
      @Override
      public Object function(final Object[] arguments) {
        final Clipboard clipboard = new Clipboard(browser.getDisplay());
        clipboard.setContents(new Object[] {String.valueOf(arguments[0])},
            new Transfer[] {TextTransfer.getInstance()});
        clipboard.dispose();
        return null;
      }
    };
    browser.execute("Object.defineProperty(navigator, 'clipboard', {configurable: true, value: {"
        + "writeText: (text) => Promise.resolve(" + WRITE_TEXT_FUNCTION_NAME + "(String(text)))}});");
  }
}
