package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.interfaces.IConfig;

/**
 * Static holder for the active IConfig; CONFIG stays null until setConfig is called.
 */
public class ConfigService {
  public static IConfig CONFIG;

  public static void setConfig(IConfig config) {
    CONFIG = config;
  }
}
