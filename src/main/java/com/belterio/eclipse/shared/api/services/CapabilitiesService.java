/*
 * Caches the latest capabilities response from the binary and answers readiness and feature checks
 * from it. Once start is called, the response is refreshed every 10 seconds. A fetched response
 * replaces the cache and is pushed to listeners only when none was held yet or it is not equal to
 * the cached one. New subscribers receive the cached response at once and later changes
 * afterwards. Until the first successful fetch, isReady and isEnabled both return false.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;
import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse.Capability;
import com.belterio.eclipse.shared.api.binary.requests.CapabiltiesRequest;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CapabilitiesService {
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
  private BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  /**
   * Volatile because the scheduler thread writes it while callers on other threads read it.
   */
  private volatile Optional<CapabilitiesResponse> lastResponse = Optional.empty();
  private List<Consumer<CapabilitiesResponse>> listeners = new CopyOnWriteArrayList<>();
  private static CapabilitiesService instance;

  public static CapabilitiesService getInstance() {
    if (instance == null) {
      instance = new CapabilitiesService();
    }
 
    return instance;
  }

  public boolean isReady() {
    // Ready only when a response is cached and its experiment source reports remote-based.
    return lastResponse.map(r -> r.getExperimentSource().isRemoteBased()).orElse(false);
  }

  public boolean isEnabled(Capability feature) {
    // False when no response is cached, when that response has no feature list, or when the
    // feature is absent from the list.
    return lastResponse.flatMap(CapabilitiesResponse::getFeatures).map(features -> features.contains(feature)).orElse(false);
  }

  public void subscribe(Consumer<CapabilitiesResponse> listener) {
    // The cached response is replayed before the listener is added, so a subscriber arriving after
    // the first fetch still gets the current capabilities.
    lastResponse.ifPresent(listener::accept);
    listeners.add(listener);
  }

  public void unsubscribe(Consumer<CapabilitiesResponse> listener) {
    listeners.remove(listener);
  }

  public void notifyListeners(CapabilitiesResponse response) {
    // Iterates over a snapshot, and each listener gets its own catch, so one throwing listener
    // neither stops the rest nor reaches the scheduler.
    for (Consumer<CapabilitiesResponse> listener : new CopyOnWriteArrayList<>(listeners)) {
      try {
        listener.accept(response);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  public Optional<CapabilitiesResponse> getLastResponse() {
    return lastResponse;
  }

	private void updateCapabilties() {
		final var capabilities = binaryRequestFacade.executeRequest(new CapabiltiesRequest());

		// A null result from a failed request is ignored, and the previous cache stays in place.
		Optional.ofNullable(capabilities).ifPresent((response) -> {
			// Example: on the first fetch nothing is cached, so orElse(true) marks it changed and
			// listeners are notified. An equal response ten seconds later gives false and notifies
			// nobody.
			final var changed = lastResponse.map(current -> !current.equals(response)).orElse(true);

			if (changed) {
				this.lastResponse = Optional.of(response);
				notifyListeners(response);
			}
    });
	}

  public void start() {
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        updateCapabilties();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }, 0, 10, TimeUnit.SECONDS);
  }
}
