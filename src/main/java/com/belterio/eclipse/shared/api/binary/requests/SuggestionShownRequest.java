/*
 * Sent as {"SuggestionShown":{"length":...,"filename":...,"metadata":...}}. It carries the same
 * fields as the dropped report, minus the reason.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionMetadata;

import java.util.Collections;

/**
 * Reports that a suggestion was drawn in the editor.
 */
public class SuggestionShownRequest implements BinaryRequest<EmptyResponse> {
    int length;
    String filename;
    /**
     * The metadata object is nested as it is, under the key "metadata".
     */
    CompletionMetadata metadata;

    public SuggestionShownRequest(int length, String filename, CompletionMetadata metadata) {
        this.length = length;
        this.filename = filename;
        this.metadata = metadata;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("SuggestionShown", this);
    }
}
