package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Tells the binary which file the user moved to, so it can prepare for it.
 */
public class PrefetchRequest implements BinaryRequest<EmptyResponse> {
    String filename;

    public PrefetchRequest(String filename) {
        this.filename = filename;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Prefetch", this);
    }
}
