/*
 * Sent as {"SuggestionDropped":{...}} with the length, file name, completion metadata and reason.
 * The reply is read as an EmptyResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionMetadata;

import java.util.Collections;

/**
 * Reports that a shown suggestion was dismissed, and why.
 */
public class SuggestionDroppedRequest implements BinaryRequest<EmptyResponse> {

    /**
     * Gson writes the chosen reason as its constant name, for example "CaretMoved", so these names
     * are the values the binary receives.
     */
    public enum SuggestionDroppedReason {
        UserNotTypedAsSuggested,
        TextDeletion,
        CaretMoved,
        ManualCancel
    }

    int length;
    String filename;
    CompletionMetadata metadata;
    /**
     * A null reason is omitted from the JSON rather than sent as null.
     */
    SuggestionDroppedReason reason;

    public SuggestionDroppedRequest(int length, String filename, CompletionMetadata metadata, SuggestionDroppedReason reason) {
        this.length = length;
        this.filename = filename;
        this.metadata = metadata;
        this.reason = reason;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("SuggestionDropped", this);
    }
}
