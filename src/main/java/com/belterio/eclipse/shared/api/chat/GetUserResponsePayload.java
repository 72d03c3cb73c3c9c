package com.belterio.eclipse.shared.api.chat;

import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;

import java.util.List;

/**
 * The current user's token, name, service level and avatar URL, and where known the email, its
 * verification and the subscriptions. All are fixed at construction.
 */
public class GetUserResponsePayload {
  private final String token;
  private final String username;
  private final StateResponse.ServiceLevel serviceLevel;
  private final String avatarUrl;
  private String email;
  private Boolean emailVerified;
  private List<Object> subscriptions;

  public GetUserResponsePayload(
      String token, String username, StateResponse.ServiceLevel serviceLevel, String avatarUrl) {
    this.token = token;
    this.username = username;
    this.serviceLevel = serviceLevel;
    this.avatarUrl = avatarUrl;
  }

  public GetUserResponsePayload(
      String token, String username, StateResponse.ServiceLevel serviceLevel, String avatarUrl,
      String email, Boolean emailVerified, List<Object> subscriptions) {
    this(token, username, serviceLevel, avatarUrl);
    this.email = email;
    this.emailVerified = emailVerified;
    this.subscriptions = subscriptions;
  }
}
