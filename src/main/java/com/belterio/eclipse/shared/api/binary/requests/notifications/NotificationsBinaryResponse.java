/*
 * Wraps a list of BinaryNotification; the constructor stores the given list, and getNotifications
 * returns that same reference.
 */
package com.belterio.eclipse.shared.api.binary.requests.notifications;

import java.util.List;

public class NotificationsBinaryResponse {

    public NotificationsBinaryResponse(List<BinaryNotification> notifications) {
        this.notifications = notifications;
    }

    List<BinaryNotification> notifications;

    public List<BinaryNotification> getNotifications() {
        return notifications;
    }
}
