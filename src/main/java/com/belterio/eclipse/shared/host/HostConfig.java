/*
 * Answers each IConfig query by reading its source at call time, so a changed preference or system
 * property shows on the next call; only the bundle is held. The plug-in id comes from the bundle's
 * symbolic name and also locates the icons. The one fixed answer, allowBinaryRun, can be
 * overridden by a subclass.
 */
package com.belterio.eclipse.shared.host;

import com.belterio.eclipse.shared.api.interfaces.IConfig;
import com.belterio.eclipse.shared.api.preferences.SharedPreferences;
import com.belterio.eclipse.shared.api.utils.Utils;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * The host's settings: preference values from SharedPreferences, the plug-in id and version from the
 * bundle, and the server and cloud URLs from system properties (belterio.serverUrl,
 * belterio.bundlesUrlPath, belterio.cloudUrl, belterio.selfHosted) with plain defaults.
 */
public class HostConfig implements IConfig {
  /**
   * Set once in the constructor; the id, icon and version getters all dereference it, so it must
   * not be null.
   */
  private final Bundle bundle;

  public HostConfig(Bundle bundle) {
    this.bundle = bundle;
  }

  @Override
  public String getPluginId() {
    return bundle.getSymbolicName();
  }

  @Override
  public Image getBelterioIcon() {
    return Utils.getImageByPath("icons/belterio.png", getPluginId());
  }

  @Override
  public Image getBelterioDisabledIcon() {
    return Utils.getImageByPath("icons/belterio-disabled.png", getPluginId());
  }

  @Override
  public String getLogFilePath() {
    return SharedPreferences.getLogFilePath();
  }

  @Override
  public String getLogLevel() {
    return SharedPreferences.getLogLevel();
  }

  @Override
  public String getIgnoreSSLErrors() {
    return SharedPreferences.getIgnoreSSLErrors();
  }

  @Override
  public String getCloudUrl() {
    // An unset property gives the empty string, never null.
    return System.getProperty("belterio.cloudUrl", "");
  }

  @Override
  public Color getSuggestionColor() {
    return SharedPreferences.getSuggestionColor();
  }

  @Override
  public String getPluginVersion() {
    return bundle.getVersion().toString();
  }

  @Override
  public String getServerUrl() {
    return System.getProperty("belterio.serverUrl", "https://update.belterio.com");
  }

  @Override
  public String getBundlesUrlPath() {
    return System.getProperty("belterio.bundlesUrlPath", "/bundles");
  }

  @Override
  public boolean allowBinaryRun() {
    // A subclass can return false here, as the uninstall test does.
    return true;
  }

  @Override
  public boolean isSelfHosted() {
    // True only when the property holds "true" in any letter case; unset or any other text gives
    // false.
    return Boolean.getBoolean("belterio.selfHosted");
  }
}
