package com.belterio.eclipse.shared.api.chat;

import java.util.Map;

/**
 * An event name and its properties, sent on to the binary as they are.
 */
public class SendEventRequestPayload {
    private final String eventName;
    private final Map<String, Object> properties;

    public SendEventRequestPayload(String eventName, Map<String, Object> properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
