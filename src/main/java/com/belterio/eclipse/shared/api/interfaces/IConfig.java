/*
 * Supplies the plugin's configuration: its identity and version, icons, logging and SSL settings,
 * service URLs, the suggestion color, and flags for running the binary and for self-hosting.
 * Shared code reaches it through ConfigService.
 */
package com.belterio.eclipse.shared.api.interfaces;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public interface IConfig {

  public String getPluginId();

  public Image getBelterioIcon();

  public Image getBelterioDisabledIcon();

  public String getLogFilePath();

  public String getLogLevel();

  public String getIgnoreSSLErrors();

  public String getCloudUrl();

  public Color getSuggestionColor();

  public String getPluginVersion();

  public String getServerUrl();

  public String getBundlesUrlPath();

  public boolean allowBinaryRun();

  public boolean isSelfHosted();
}
