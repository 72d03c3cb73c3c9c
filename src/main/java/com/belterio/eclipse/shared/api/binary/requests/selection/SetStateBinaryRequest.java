/*
 * Sent as {"SetState":{"selection":{...}}}, and the reply is read as an EmptyResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests.selection;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.binary.requests.EmptyResponse;

import java.util.Collections;

/**
 * Reports that the user accepted a suggestion.
 */
public class SetStateBinaryRequest implements BinaryRequest<EmptyResponse> {
    /**
     * A null selection is omitted, leaving an empty object under "SetState".
     */
    SelectionRequest selection;

    public SetStateBinaryRequest(SelectionRequest selection) {
        this.selection = selection;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("SetState", this);
    }
}
