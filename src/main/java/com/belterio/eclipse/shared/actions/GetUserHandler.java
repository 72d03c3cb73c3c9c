/*
 * Returns the signed-in user's details from the state BinaryStateService holds, taking no request
 * data. A response is built only when that state exists and has a service level, user name and
 * access token. Otherwise the result is empty, so callers must treat empty as missing user data.
 */
package com.belterio.eclipse.shared.actions;

import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;
import com.belterio.eclipse.shared.api.chat.GetUserResponsePayload;
import com.belterio.eclipse.shared.api.services.BinaryStateService;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Optional;

public final class GetUserHandler extends NoRequestHandler<GetUserResponsePayload> {

  @Override
  public Optional<GetUserResponsePayload> process(Optional<Object> data) {
    StateResponse userState = BinaryStateService.getInstance().getUserStateDirectly();
    if (userState != null && userState.serviceLevel != null && userState.userName != null && userState.accessToken != null) {
      return Optional.of(new GetUserResponsePayload(
        userState.accessToken,
        userState.userName,
        userState.serviceLevel,
        userState.avatarUrl,
        userState.userEmail,
        userState.emailVerified,
        userState.subscriptions
      ));
    } else {
      return Optional.empty();
    }
  }
}
