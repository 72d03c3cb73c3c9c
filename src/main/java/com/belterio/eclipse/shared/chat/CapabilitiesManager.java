package com.belterio.eclipse.shared.chat;

import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Lazily created process-wide singleton that holds the chat state and pushes each change to its
 * listeners.
 */
public class CapabilitiesManager {

  private ChatState state = ChatState.createDefault();
  private List<StateListener> listeners = new ArrayList<>();
  private Optional<Consumer<CapabilitiesResponse>> subscription = Optional.empty();
  private static CapabilitiesManager instance;

  public static synchronized CapabilitiesManager getInstance() {
    if (instance == null) {
      instance = new CapabilitiesManager();
    }
    return instance;
  }

  public void subscribe() {
    // Moving idle to enabled first means the self-hosted check below always finds a state it can
    // disable.
    if (state.isIdle()) {
      state.enable();
    }
    // Blocks until ChatBootstrap has completed its settings.
    if (ChatBootstrap.getSettings().isSelfHosted) {
      if (state.isIdle() || state.isEnabled()) {
        state.disable();
      }
      notifyListeners();
    } else {
      // register and update the state on server response.
      final Consumer<CapabilitiesResponse> callback = this::onCapabilities;
      // The callback is stored because each evaluation of a method reference yields a new object;
      // unsubscribe must pass this same instance.
      subscription = Optional.of(callback);
      CapabilitiesService.getInstance().subscribe(callback);
    }
  }

  public final void setState(final ChatState state) {
    // Listeners receive this object itself, not a copy, so later in-place changes are visible to
    // them.
    this.state = state;
    notifyListeners();
  }

  private void onCapabilities(final CapabilitiesResponse response) {
    // The chat, preview or alpha capability enables the chat. A response without a feature list is
    // treated as having no features, which leads to the authentication-required branch.
    final List<CapabilitiesResponse.Capability> features = response.getFeatures().orElse(
        Collections.emptyList());
    final boolean enabled = (features.contains(CapabilitiesResponse.Capability.BELTERIO_CHAT) ||
        features.contains(CapabilitiesResponse.Capability.PREVIEW_CAPABILITY) ||
        features.contains(CapabilitiesResponse.Capability.ALPHA));
    if (enabled) {
      this.state.enable();
    }
    else {
      this.state.setAuthStatus(AuthStatus.AUTHENTICATION_REQUIRED);
    }
    this.notifyListeners();
  }

  public final void addListener(final StateListener listener) {
    this.listeners.add(listener);
    // A new listener is told the current state immediately rather than waiting for the next
    // change.
    listener.onChange(this.state);
  }

  public void removeListener(final StateListener listener) {
    this.listeners.remove(listener);
  }

  private void notifyListeners() {
    // Iterating over a snapshot lets a listener add or remove listeners during notification
    // without a ConcurrentModificationException.
    for (final StateListener listener : new CopyOnWriteArrayList<>(this.listeners)) {
      listener.onChange(this.state);
    }
  }

  public final void unsubscribe() {
    // Does nothing if subscribe took the self-hosted branch or was never called. The stored
    // callback is kept, so a second call unsubscribes it again.
    subscription.ifPresent(CapabilitiesService.getInstance()::unsubscribe);
  }
}
