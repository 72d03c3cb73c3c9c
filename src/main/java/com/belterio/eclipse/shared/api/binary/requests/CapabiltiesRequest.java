/*
 * Has no fields, so it is sent as {"Features":{}}. Gson parses the reply into
 * CapabilitiesResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Asks which features are enabled for the user.
 */
public class CapabiltiesRequest implements BinaryRequest<CapabilitiesResponse> {

    @Override
    public Class<CapabilitiesResponse> response() {
        return CapabilitiesResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Features", this);
    }
}
