/*
 * Holds a list of enabled feature names; the getter returns the same list passed to the
 * constructor.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class ChatCapabilitiesResponse {
    private final List<String> enabledFeatures;

    public ChatCapabilitiesResponse(List<String> enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public List<String> getEnabledFeatures() {
        return enabledFeatures;
    }
}
