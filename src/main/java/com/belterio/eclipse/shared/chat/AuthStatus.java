/*
 * Holds the one authentication status a chat state can report.
 */
package com.belterio.eclipse.shared.chat;

public enum AuthStatus {
  AUTHENTICATION_REQUIRED
}
