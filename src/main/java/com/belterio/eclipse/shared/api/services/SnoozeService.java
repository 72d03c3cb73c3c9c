/*
 * Keeps one shared snooze flag that callers flip with toggleSnooze and read with isSnoozed.
 * Turning snooze on schedules a one-shot timer that clears it after an hour, and turning it off
 * cancels the pending timer. Each change, by toggle or by timeout, is pushed to subscribed
 * listeners. Toggles also send a "snooze-toggled" event through the binary request facade, tagged
 * with the active editor's file extension.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.EventRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class SnoozeService {
  /**
   * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
   */
  private static final int DEFAULT_SNOOZE_TIMER_TIMEOUT = 1000 * 60 * 60;

  private static final String SNOOZE_ANALYTICS_EVENT_NAME = "snooze-toggled";
  private static final String SNOOZE_ANALYTICS_EVENT_DURATION = "1";

  boolean isSnoozed = false;

  private static SnoozeService snoozeService;
  Timer timer;

  private List<SnoozeToggledListener> listeners = new ArrayList<>();
  private BinaryRequestFacade binaryRequestFacade =
      DependencyContainer.instanceOfBinaryRequestFacade();

  private SnoozeService() {
    this.timer = new Timer();
  }

  /**
   * Created lazily on the first call, and later calls return that same instance.
   */
  public static SnoozeService getInstance() {
    if (snoozeService == null) {
      snoozeService = new SnoozeService();
    }

    return snoozeService;
  }

  public boolean isSnoozed() {
    return isSnoozed;
  }

  private void startSnoozeTimer() {
    timer = new Timer();
    timer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            // The task runs on the Timer's own thread, so listeners are notified there rather than
            // on the caller's thread.
            timer.cancel();
            isSnoozed = false;
            notifyListeners();
          }
        },
        DEFAULT_SNOOZE_TIMER_TIMEOUT);
  }

  public void toggleSnooze() {
    // A cancelled Timer cannot schedule again, which is why startSnoozeTimer builds a new one.
    if (timer != null) {
      timer.cancel();
    }

    isSnoozed = !isSnoozed;
    if (isSnoozed) {
      startSnoozeTimer();
    }

    notifyListeners();
    // The timeout path never calls this, so only manual toggles are reported.
    sendAnalyticsEvent();
  }

  private void sendAnalyticsEvent() {
    Map<String, String> properties = new HashMap<>();

    properties.put("duration", SNOOZE_ANALYTICS_EVENT_DURATION);
    // Holds the state after the flip, e.g. "true" right after snoozing begins.
    properties.put("show_completions", String.valueOf(isSnoozed));

    IEditorPart activeEditor =
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

    // Stays empty when no editor is active, or its file is outside the workspace or has no
    // extension; otherwise it is a dot plus the file's extension, e.g. ".java".
    String extension = "";
    if (activeEditor != null) {
      IFile editorFile =
          activeEditor.getEditorInput().getAdapter(IFile.class);
      if (editorFile != null && editorFile.getFileExtension() != null) {
        extension = "." + editorFile.getFileExtension();
      }
    }

    properties.put("extension", extension);

    binaryRequestFacade.executeRequest(new EventRequest(SNOOZE_ANALYTICS_EVENT_NAME, properties));
  }

  public void subscribe(SnoozeToggledListener listener) {
    this.listeners.add(listener);
  }

  public void unsubscribe(SnoozeToggledListener listener) {
    this.listeners.remove(listener);
  }

  final void notifyListeners() {
    // Listeners run in subscription order.
    for (SnoozeToggledListener listener : listeners) {
      listener.onSnoozeToggle(isSnoozed);
    }
  }

  public interface SnoozeToggledListener {
    void onSnoozeToggle(boolean isSnoozed);
  }
}
