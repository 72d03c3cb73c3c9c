/*
 * Builds user details from the state held by BinaryStateService. It returns empty unless the state
 * exists and has a service level, user name and access token; the avatar URL may be null.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.belterio.eclipse.shared.api.chat.GetUserResponsePayload;
import com.belterio.eclipse.shared.api.services.BinaryStateService;

import java.util.Optional;

public final class GetUserHandler extends NoRequestHandler<GetUserResponsePayload> {

  @Override
  public final Optional<GetUserResponsePayload> process(Optional<Object> payload) {
    var state = BinaryStateService.getInstance().getState();
    if (state == null
        || state.serviceLevel == null
        || state.userName == null
        || state.accessToken == null) {
      return Optional.empty();
    }

    return Optional.of(
        new GetUserResponsePayload(
            state.accessToken, state.userName, state.serviceLevel, state.avatarUrl));
  }
}
