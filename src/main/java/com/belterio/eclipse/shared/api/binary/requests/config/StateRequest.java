package com.belterio.eclipse.shared.api.binary.requests.config;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Asks for the user's state: sign-in, service level and cloud connection.
 */
public class StateRequest implements BinaryRequest<StateResponse> {

    @Override
    public Class<StateResponse> response() {
        return StateResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("State", this);
    }
}
