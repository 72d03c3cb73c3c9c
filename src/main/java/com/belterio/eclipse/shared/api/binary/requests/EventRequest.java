/*
 * Sent as {"Event":{"name":...,"properties":...}}, and the binary's reply is read as an
 * EmptyResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;
import java.util.Map;

/**
 * An analytics event: its name and properties.
 */
public class EventRequest implements BinaryRequest<EmptyResponse> {
    String name;
    /**
     * A plain new Gson() skips null fields, so a null map leaves "properties" out of the line
     * entirely.
     */
    Map<String, ?> properties;

    public EventRequest(String name, Map<String, ?> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Event", this);
    }
}
