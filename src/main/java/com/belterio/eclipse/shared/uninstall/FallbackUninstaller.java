package com.belterio.eclipse.shared.uninstall;

import com.belterio.eclipse.shared.api.binary.BinaryRun;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryVersionFetcher;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports the uninstall by running the binary with --uninstalling when the running binary could not
 * be told.
 */
public class FallbackUninstaller {
  private static Logger logger = LogManager.getLogger(FallbackUninstaller.class);

  public static void uninstall(Map<String, Object> settings) {
    try {
      new BinaryRun(new BinaryVersionFetcher()).reportUninstall(settings);
    } catch (Exception e) {
      logger.warn("Failed to report the uninstall", e);
    }
  }
}
