package com.belterio.eclipse.shared.host;

import com.belterio.eclipse.shared.api.BelterioPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * The Belterio menu's entries, each a command whose id ends with the BelterioPlugin call it makes.
 */
public class MenuHandler extends AbstractHandler {
  @Override
  public Object execute(ExecutionEvent event) {
    BelterioPlugin plugin = BelterioPlugin.getInstance();
    switch (event.getCommand().getId().substring("com.belterio.eclipse.".length())) {
      case "openHub": plugin.openHub(); break;
      case "toggleSnooze": plugin.toggleSnooze(); break;
      case "openChat": plugin.openChat(); break;
      case "enableChat": plugin.enableChat(); break;
      case "disableChat": plugin.disableChat(); break;
    }
    return null;
  }
}
