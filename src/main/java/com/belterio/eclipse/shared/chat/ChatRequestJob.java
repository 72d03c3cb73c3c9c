/*
 * Runs one chat request off the UI thread as a system job and returns the result to the page on
 * the UI thread.
 */
package com.belterio.eclipse.shared.chat;

import com.belterio.eclipse.shared.api.chat.ChatMessageRequest;
import com.belterio.eclipse.shared.api.chat.ChatMessageResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

final class ChatRequestJob extends Job {

  private BrowserBridge bridge;
  private final ChatMessageRequest request;
  private final String message;

  ChatRequestJob(final BrowserBridge bridge, final String description,
      final ChatMessageRequest request,
      final String message) {
    super(description);
    this.bridge = bridge;
    this.request = request;
    this.message = message;
  }

  @Override
  protected final IStatus run(IProgressMonitor monitor) {
    // Dispatch runs on the job's worker thread; respond is then queued on the default display
    // because it drives the browser widget.
    final ChatMessageResponse response = this.bridge.router.dispatch(this.request);
    final Display uiThread = Display.getDefault();
    uiThread.asyncExec(() -> this.bridge.respond(this.message, this.request, response));
    // The router turns handler exceptions into error responses, so the job reports OK.
    return Status.OK_STATUS;
  }
}
