/*
 * Holds one LocationRange for each foldable region, in the order given.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

/**
 * Folding ranges of a document.
 */
public class FoldingRangeResponse {
    private final List<LocationRange> ranges;

    public FoldingRangeResponse(List<LocationRange> ranges) {
        this.ranges = ranges;
    }
}
