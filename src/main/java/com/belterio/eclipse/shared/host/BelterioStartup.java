package com.belterio.eclipse.shared.host;

import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;
import com.belterio.eclipse.shared.api.services.BinaryNotificationsService;
import com.belterio.eclipse.shared.api.services.BinaryStateService;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;
import com.belterio.eclipse.shared.api.services.ConfigService;
import com.belterio.eclipse.shared.api.services.InlineCompletionService;
import com.belterio.eclipse.shared.api.services.PrefetchService;
import com.belterio.eclipse.shared.api.services.WorkspaceService;
import com.belterio.eclipse.shared.chat.CapabilitiesManager;
import com.belterio.eclipse.shared.uninstall.UninstallListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.core.runtime.FileLocator;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * The host's start: sets the config and starts the plug-in's services once the workbench is up.
 * earlyStartup runs off the UI thread.
 */
public class BelterioStartup implements IStartup {

  @Override
  public void earlyStartup() {
    Bundle bundle = FrameworkUtil.getBundle(BelterioStartup.class);
    try {
      // log4j-core reads no configuration from other bundles, so the plug-in's own is loaded here.
      Configurator.reconfigure(FileLocator.toFileURL(bundle.getEntry("log4j2.xml")).toURI());
    } catch (IOException | URISyntaxException e) {
      e.printStackTrace();
    }
    HostConfig config = new HostConfig(bundle);
    ConfigService.setConfig(config);
    // Before the syncExec: a chat view restored with the workbench waits on the UI thread for these settings.
    BelterioPlugin.initializeChat(bundle, config.isSelfHosted(), Optional.of(config.getServerUrl()));
    // SharedPreferences builds its default colour on the display of the thread that loads it.
    Display.getDefault().syncExec(() -> {
      SharedPreferences.initializeDefaults();
      InlineCompletionService.getInstance().subscribe();
    });
    BinaryStateService.getInstance().start();
    CapabilitiesService.getInstance().start();
    BinaryNotificationsService.getInstance().start();
    WorkspaceService.getInstance().start();
    PrefetchService.getInstance().start();
    CapabilitiesManager.getInstance().subscribe();
    // On the system bundle's context: the plug-in's own context drops its listeners when the bundle stops,
    // which uninstalling does before the UNINSTALLED event.
    bundle.getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID).getBundleContext().addBundleListener(new UninstallListener(bundle.getSymbolicName()));
  }
}
