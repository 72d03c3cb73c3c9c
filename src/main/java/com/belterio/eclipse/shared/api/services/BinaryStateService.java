package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.config.StateRequest;
import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;
import com.belterio.eclipse.shared.api.interfaces.StateUpdatedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls binary state every 3 seconds and pushes each non-null result to subscribers.
 */
public class BinaryStateService {
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
  private BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  private final List<StateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
  private static BinaryStateService instance;

  public static BinaryStateService getInstance() {
    if (instance == null) {
      instance = new BinaryStateService();
    }

    return instance;
  }

  public void subscribe(StateUpdatedListener listener) {
    listeners.add(listener);
  }

  public void unsubscribe(StateUpdatedListener listener) {
    listeners.remove(listener);
  }

  public void notifyListeners(StateResponse stateResponse) {
    // Iterates over a copy, so a listener may subscribe or unsubscribe during its own callback.
    for (StateUpdatedListener listener : new CopyOnWriteArrayList<>(listeners)) {
      listener.onUpdate(stateResponse);
    }
  }

  public StateResponse getState() {
    StateResponse stateResponse = binaryRequestFacade.executeRequest(new StateRequest());
    // Null responses are not broadcast but are still returned to the caller.
    if (stateResponse != null) {
      notifyListeners(stateResponse);
    }
    return stateResponse;
  }

  /**
   * Asks for the state now, without telling the subscribers. Null when the request failed.
   */
  public StateResponse getUserStateDirectly() {
    return binaryRequestFacade.executeRequest(new StateRequest());
  }

  public void start() {
    // Delay runs from the end of each fetch, so fetches never overlap; the first starts
    // immediately. The catch keeps the schedule running; an escaped exception would cancel every
    // later poll.
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        getState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }, 0, 3, TimeUnit.SECONDS);
  }
}
