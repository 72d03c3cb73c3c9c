/*
 * The public fields are filled by the caller and sent as {"Autocomplete":{...}}. Gson parses the
 * reply into AutocompleteResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;

/**
 * Asks for completions at the caret, given the text before and after it.
 */
public class AutocompleteRequest implements BinaryRequest<AutocompleteResponse> {
    public String before;
    public String after;
    public String filename;
    /**
     * Sent as max_num_results; if left unset, the int default 0 is sent.
     */
    @SerializedName("max_num_results")
    public int maxResults;
    /**
     * The region flags likewise default to false when not set.
     */
    @SerializedName("region_includes_beginning")
    public boolean regionIncludesBeginning;
    @SerializedName("region_includes_end")
    public boolean regionIncludesEnd;

    @Override
    public Class<AutocompleteResponse> response() {
        return AutocompleteResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Autocomplete", this);
    }
}
