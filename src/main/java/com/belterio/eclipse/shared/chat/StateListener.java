/*
 * Receives the current chat state on registration and on each change.
 */
package com.belterio.eclipse.shared.chat;

public interface StateListener {

  void onChange(ChatState state);

}
