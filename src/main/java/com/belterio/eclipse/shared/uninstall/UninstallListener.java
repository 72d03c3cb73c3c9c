/*
 * Reacts to OSGi bundle events only when the bundle with the configured symbolic name is
 * uninstalled. On that event it sends an uninstall request through the binary request facade
 * obtained at construction, and runs the local fallback uninstaller when the request returns null.
 */
package com.belterio.eclipse.shared.uninstall;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.uninstall.UninstallRequest;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class UninstallListener implements BundleListener {

  private static Logger logger = LogManager.getLogger(UninstallListener.class);
  private BinaryRequestFacade requestFacade;
  private String symbolicName;

  public UninstallListener(String symbolicName) {
    this.symbolicName = symbolicName;
    // The facade is fetched once here, so every later event reuses this same instance.
    requestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  }

  @Override
  public void bundleChanged(BundleEvent event) {
    Bundle bundle = event.getBundle();
    if (!bundle.getSymbolicName().equals(symbolicName)) {
      return;
    }
    if (event.getType() != BundleEvent.UNINSTALLED) {
      return;
    }
    logger.warn("Uninstalling Belterio... :(");
    // A null response is taken to mean the request failed, which triggers the fallback with an
    // empty option map.
    if (requestFacade.executeRequest(new UninstallRequest()) == null) {
      logger.warn("Failed to send uninstall request to Belterio, performing fallback operation");
      FallbackUninstaller.uninstall(Collections.emptyMap());
    }
  }
}
