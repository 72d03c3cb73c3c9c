package com.belterio.eclipse.shared.api.binary.requests.config;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Asks the binary to open the hub (its configuration page).
 */
public class ConfigRequest implements BinaryRequest<ConfigResponse> {

    @Override
    public Class<ConfigResponse> response() {
        return ConfigResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Configuration", this);
    }
}
