package com.belterio.eclipse.shared.api.chat;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the target of a clicked link (the event text of an SWT Link) in the external browser.
 */
public class OpenUrl extends SelectionAdapter {
  private static Logger logger = LogManager.getLogger(OpenUrl.class);

  @Override
  public void widgetSelected(final SelectionEvent e) {
    try {
      PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(e.text));
    } catch (final Exception ex) {
      // Without the workbench's browser support the system's handler for the link is used.
      logger.warn("Failed to open " + e.text + " in the external browser", ex);
      Program.launch(e.text);
    }
  }
}
