/*
 * Adapts a CompletionsRequest into an AutocompleteRequest asking for a single result, sends it
 * through the shared BinaryRequestFacade and turns each returned result into a Completion. The
 * facade is obtained once from DependencyContainer and shared by every instance. A null response
 * produces an empty completions array, never a null one.
 */
package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsRequest;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsResponse;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.AutocompleteRequest;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.AutocompleteResponse;

import java.util.Arrays;

public class BelterioBinaryImpl implements BelterioBinary {

    /**
     * Static, so it is resolved when the class loads and all instances send through the same
     * facade.
     */
    private static final BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();

    @Override
    public CompletionsResponse requestCompletions(CompletionsRequest request) {
        AutocompleteRequest newRequest = new AutocompleteRequest();
        newRequest.before = request.before;
        newRequest.after = request.after;
        newRequest.filename = request.fullFilename;
        // Only one result is requested, so the stream below normally maps a single result.
        newRequest.maxResults = 1;
        newRequest.regionIncludesBeginning = true;
        newRequest.regionIncludesEnd = true;

        AutocompleteResponse newResponse = binaryRequestFacade.executeRequest(newRequest);
        CompletionsResponse completionsResponse = new CompletionsResponse();
        if (newResponse != null) {
        	completionsResponse.completions =
                Arrays.asList(newResponse.results)
                    .stream()
                    .map(e -> {
                        Completion completion = new Completion();
                        // The completion text is the part of new_prefix after the typed old
                        // prefix: old_prefix "pri" with new_prefix "println" gives "ntln". A
                        // new_prefix shorter than old_prefix makes substring throw.
                        completion.text = e.new_prefix.substring(newResponse.old_prefix.length());
                        completion.oldPrefix = newResponse.old_prefix;
                        // Every newline, tab and space is removed from old_suffix, changing the
                        // result object that is then kept as completion.response.
                        e.old_suffix = e.old_suffix.replaceAll("\n", "");
                        e.old_suffix = e.old_suffix.replaceAll("\t", "");
                        e.old_suffix = e.old_suffix.replaceAll(" ", "");
                        completion.response = e;
                        return completion;
                    }).toArray(Completion[]::new);
        } else {
            completionsResponse.completions = new Completion[0];
        }
        return completionsResponse;
    }
}
