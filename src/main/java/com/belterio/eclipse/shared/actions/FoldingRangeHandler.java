/*
 * Answers folding-range requests with an always-present response holding a new empty list. The
 * request body is ignored, so parse returns empty and process uses no input.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.FoldingRangeResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.ArrayList;
import java.util.Optional;

public final class FoldingRangeHandler extends PayloadHandler<Void, FoldingRangeResponse> {
	
	public FoldingRangeHandler() {
	}
	
	@Override
	public final Optional<FoldingRangeResponse> process(Optional<Void> data) {
		return Optional.of(new FoldingRangeResponse(new ArrayList<>()));
	}
	
	@Override
	public final Optional<Void> parse(JsonElement requestData) {
		return Optional.empty();

	}

}
