package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.requests.CompletionsRequest;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsResponse;

/**
 * Single entry point for completions, implemented by BelterioBinaryImpl and BelterioBinaryMock.
 */
public interface BelterioBinary {

    CompletionsResponse requestCompletions(CompletionsRequest request);
}
