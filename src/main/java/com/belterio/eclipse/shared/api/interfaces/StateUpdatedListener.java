/*
 * Callback that receives each state response the state service fetches and forwards to its
 * subscribers.
 */
package com.belterio.eclipse.shared.api.interfaces;

import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;

public interface StateUpdatedListener {
  public void onUpdate(StateResponse stateResponse);
}
