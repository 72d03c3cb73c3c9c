/*
 * Reports which option of a notification was selected, echoing its id, message, type, actions and
 * state. The constructor fills package-private fields that Gson writes by name, with
 * notificationType as notification_type. serialize wraps the object under one NotificationAction
 * key, and response names EmptyResponse as the reply type.
 */
package com.belterio.eclipse.shared.api.binary.requests.notifications.actions;

import com.google.gson.annotations.SerializedName;
import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.binary.requests.EmptyResponse;

import java.util.Collections;
import java.util.List;

public class NotificationActionRequest implements BinaryRequest<EmptyResponse> {
    String id;
    String selected;
    String message;
    @SerializedName("notification_type")
    String notificationType;
    List<Object> actions;
    Object state;

    public NotificationActionRequest(String id, String selected, String message, String notificationType, List<Object> actions, Object state) {
        this.id = id;
        this.selected = selected;
        this.message = message;
        this.notificationType = notificationType;
        this.actions = actions;
        this.state = state;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        // Produces the JSON shape {"NotificationAction": {...fields}}; the singleton map cannot be
        // modified.
        return Collections.singletonMap("NotificationAction", this);
    }
}
