package com.belterio.eclipse.shared.api.chat;

import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;

/**
 * The current user's token, name, service level and avatar URL. All are fixed at construction.
 */
public class GetUserResponsePayload {
  private final String token;
  private final String username;
  private final StateResponse.ServiceLevel serviceLevel;
  private final String avatarUrl;

  public GetUserResponsePayload(
      String token, String username, StateResponse.ServiceLevel serviceLevel, String avatarUrl) {
    this.token = token;
    this.username = username;
    this.serviceLevel = serviceLevel;
    this.avatarUrl = avatarUrl;
  }
}
