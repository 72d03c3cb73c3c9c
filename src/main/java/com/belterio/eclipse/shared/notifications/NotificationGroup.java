/*
 * Holds a notification's message together with its options. Each option is wrapped with a
 * reference back to the whole notification so it can report its action later.
 */
package com.belterio.eclipse.shared.notifications;

import com.belterio.eclipse.shared.api.binary.requests.notifications.BinaryNotification;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The message and the options of a notification shown in a popup.
 */
public final class NotificationGroup {
    private String message;

    private List<NotificationOption> options;

    public NotificationGroup(final BinaryNotification notification) {
        this.message = notification.message;
        // Options keep their original order, and NotificationPopup lays out its buttons in that
        // order.
        this.options = notification.options.stream().map(option -> new NotificationOption(notification, option)).collect(Collectors.toList());
    }

    public final String getMessage() {
        return this.message;
    }

    public final List<NotificationOption> getOptions() {
        return this.options;
    }
}
