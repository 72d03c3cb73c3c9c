/*
 * Pairs one option with the notification it belongs to. On execute, it reports the chosen option
 * through the binary request facade and, for an OpenHub option, also requests the config.
 */
package com.belterio.eclipse.shared.notifications;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.config.ConfigRequest;
import com.belterio.eclipse.shared.api.binary.requests.notifications.BinaryNotification;
import com.belterio.eclipse.shared.api.binary.requests.notifications.NotificationOptions;
import com.belterio.eclipse.shared.api.binary.requests.notifications.actions.NotificationActionRequest;

public final class NotificationOption {
    private BinaryNotification notification;
    NotificationOptions option;
    /**
     * Fetched separately for each instance, when the option is created.
     */
    private BinaryRequestFacade requestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
    private static String openHubAction = "OpenHub";

    public NotificationOption(final BinaryNotification notification, final NotificationOptions option) {
        this.notification = notification;
        this.option = option;
    }

    public final void execute() {
        // The action request combines the notification's id, message, type and state with this
        // option's key and actions.
        requestFacade.executeRequest(new NotificationActionRequest(notification.id, option.key, notification.message, notification.notificationType, option.actions, notification.state));
        // An option whose actions include OpenHub also sends a config request, after the action
        // request.
        if (option.actions.contains(openHubAction)) {
            requestFacade.executeRequest(new ConfigRequest());
        }
    }

    public final String getKey() {
        return this.option.key;
    }
    
}
