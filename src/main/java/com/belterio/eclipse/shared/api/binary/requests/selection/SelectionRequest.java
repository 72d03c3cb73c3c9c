/*
 * Plain data sent nested under "selection" inside SetStateBinaryRequest. Annotated fields are
 * written with snake_case keys, and the rest keep their Java names.
 */
package com.belterio.eclipse.shared.api.binary.requests.selection;

import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionKind;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionOrigin;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * What was accepted: sizes of the suggestion and of its line, and where the suggestion came from.
 */
public class SelectionRequest {
    public String language;
    public int length;
    /**
     * The annotated fields go out as net_length, line_prefix_length and similar keys.
     */
    @SerializedName("net_length")
    public int netLength;
    @SerializedName("line_prefix_length")
    public int linePrefixLength;
    @SerializedName("line_net_prefix_length")
    public int lineNetPrefixLength;
    @SerializedName("line_suffix_length")
    public int lineSuffixLength;
    @SerializedName("num_of_lines")
    public int numOfLines;
    /**
     * The enums are written as their constant names.
     */
    public CompletionOrigin origin;
    @SerializedName("completion_kind")
    public CompletionKind completionKind;
    /**
     * A null map is left out of the JSON, and a present one is written as a nested object.
     */
    @SerializedName("snippet_context")
    public Map<String, Object> snippetContext;
    public String strength;
}
