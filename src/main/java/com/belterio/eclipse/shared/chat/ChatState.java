/*
 * Mutable record of whether chat is enabled, disabled or waiting on authentication, where idle
 * means none of these.
 */
package com.belterio.eclipse.shared.chat;

import java.util.Objects;

public class ChatState {

  private boolean enabled = false;
  private boolean disabled = false;
  private AuthStatus authStatus = null;

  private ChatState(final boolean isEnabled, final boolean isDisabled,
      final AuthStatus authStatus) {
    this.enabled = isEnabled;
    this.disabled = isDisabled;
    this.authStatus = authStatus;
  }

  /**
   * Each mutator sets its own flag or status and clears the other two, so starting from the
   * default state at most one of the three holds at a time.
   */
  public final void enable() {
    this.enabled = true;
    this.disabled = false;
    this.authStatus = null;
  }

  public final void disable() {
    this.enabled = false;
    this.disabled = true;
    this.authStatus = null;
  }

  /**
   * Passing null here makes the state idle again.
   */
  public final void setAuthStatus(final AuthStatus authStatus) {
    this.enabled = false;
    this.disabled = false;
    this.authStatus = authStatus;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final boolean isDisabled() {
    return this.disabled;
  }

  public final AuthStatus getAuthStatus() {
    return this.authStatus;
  }

  /**
   * True for a fresh default state, which CapabilitiesManager.subscribe moves to enabled.
   */
  public final boolean isIdle() {
    return (!this.enabled && !this.disabled && this.authStatus == null);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ChatState chatState = (ChatState) o;
    return this.enabled == chatState.enabled && this.disabled == chatState.disabled &&
        this.authStatus == chatState.authStatus;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.enabled, this.disabled, this.authStatus);
  }

  /**
   * Copies the three fields, so a listener can keep a snapshot that later mutations do not change.
   */
  public static ChatState copyOf(final ChatState other) {
    return new ChatState(other.enabled, other.disabled, other.authStatus);
  }

  public static ChatState createDefault() {
    return new ChatState(false, false, null);
  }
}
