/*
 * Has no fields, so it is sent as {"Notifications":{}}. Gson parses the reply into
 * NotificationsBinaryResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests.notifications;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Asks for the notifications waiting to be shown.
 */
public class NotificationsBinaryRequest implements BinaryRequest<NotificationsBinaryResponse> {

    @Override
    public Class<NotificationsBinaryResponse> response() {
        return NotificationsBinaryResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Notifications", this);
    }
}
