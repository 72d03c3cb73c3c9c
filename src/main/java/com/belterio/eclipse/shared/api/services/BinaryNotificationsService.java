/*
 * Polls the binary for notifications on a background scheduler and shows each returned
 * notification as a popup. getInstance lazily creates the shared service. start schedules the
 * polling, and each poll makes one request, returning early when the response or its notification
 * list is null. Any exception is logged inside poll, so the fixed-delay schedule keeps running
 * after a failed request.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.notifications.NotificationsBinaryRequest;
import com.belterio.eclipse.shared.api.binary.requests.notifications.NotificationsBinaryResponse;
import com.belterio.eclipse.shared.notifications.NotificationGroup;
import com.belterio.eclipse.shared.notifications.NotificationPopup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryNotificationsService {
  private Logger logger = LogManager.getLogger(BinaryNotificationsService.class);
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
  private BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  private static BinaryNotificationsService instance;

  public static BinaryNotificationsService getInstance() {
    if (instance == null) {
      instance = new BinaryNotificationsService();
    }

    return instance;
  }

  public void poll() {
    try {
      NotificationsBinaryResponse response = binaryRequestFacade.executeRequest(new NotificationsBinaryRequest());
      if (response == null || response.getNotifications() == null) {
        return;
      }
      response
        .getNotifications()
        .stream()
        .forEach(notification -> {
          logger.info(String.format("Show binary notification. notification id: %s", notification.id));
          // One popup per notification, in the order the response lists them.
          NotificationPopup.show(new NotificationGroup(notification));
        });
    }
    catch (Exception e) {
      // Swallowing the error here matters: an exception escaping the scheduled task would cancel
      // all later polls.
      logger.error(e);
    }
  }

  public void start() {
    // The first poll runs immediately, and each later poll starts 10 seconds after the previous
    // one finishes, so polls never overlap.
    scheduler.scheduleWithFixedDelay(() -> poll(), 0, 10, TimeUnit.SECONDS);
  }
}
