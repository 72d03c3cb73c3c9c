package com.belterio.eclipse.shared.actions;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.FoldingRangeResponse;
import com.belterio.eclipse.shared.chat.AbstractRequestHandler;

import java.util.ArrayList;
import java.util.Optional;

public final class FoldingRangeHandler extends AbstractRequestHandler<Void, FoldingRangeResponse> {
	
	public FoldingRangeHandler() {
	}
	
	@Override
	public final Optional<FoldingRangeResponse> execute(Optional<Void> data) {
		return Optional.of(new FoldingRangeResponse(new ArrayList<>()));
	}
	
	@Override
	public final Optional<Void> deserialize(JsonElement requestData) {
		return Optional.empty();

	}

}
