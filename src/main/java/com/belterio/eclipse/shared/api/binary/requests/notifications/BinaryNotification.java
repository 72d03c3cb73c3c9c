/*
 * Gson-mapped notification with id, opaque state, optional message, choice options and type;
 * notification_type maps to notificationType.
 */
package com.belterio.eclipse.shared.api.binary.requests.notifications;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BinaryNotification {
    public String id;
    public Object state;

    public String message = null;

    public List<NotificationOptions> options;

    @SerializedName("notification_type")
    public String notificationType;
}
