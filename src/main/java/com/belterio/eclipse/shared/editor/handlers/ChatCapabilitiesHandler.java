/*
 * Answers with the raw feature data from the last capabilities response held by
 * CapabilitiesService, without making a new request. The result is empty when no response has been
 * stored yet or when it carries no raw features.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.belterio.eclipse.shared.api.chat.ChatCapabilitiesResponse;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;

import java.util.Optional;

public final class ChatCapabilitiesHandler
    extends NoRequestHandler<ChatCapabilitiesResponse> {

  @Override
  public final Optional<ChatCapabilitiesResponse> process(Optional<Object> payload) {
    return CapabilitiesService.getInstance()
        .getLastResponse()
        .flatMap(
            capabilitiesResponse ->
                capabilitiesResponse
                    .getRawFeatures()
                    .map(features -> new ChatCapabilitiesResponse(features)));
  }
}
