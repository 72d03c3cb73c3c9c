/*
 * Reports the feature set from the most recent capabilities answer cached by CapabilitiesService,
 * taking no request data. The result is empty when no answer is cached yet or when that answer
 * carries no raw features, because flatMap keeps both kinds of absence. Nothing is fetched here.
 */
package com.belterio.eclipse.shared.actions;

import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;
import com.belterio.eclipse.shared.api.chat.ChatCapabilitiesResponse;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Optional;

public final class ChatCapabilitiesHandler extends NoRequestHandler<ChatCapabilitiesResponse> {

  @Override
  public Optional<ChatCapabilitiesResponse> process(Optional<Object> data) {
    Optional<CapabilitiesResponse> lastResponse = CapabilitiesService.getInstance().getLastResponse();

    return lastResponse.flatMap(capabilitiesResponse ->
      capabilitiesResponse.getRawFeatures().map(ChatCapabilitiesResponse::new)
    );
  }
}
