/*
 * Receives JSON chat requests from the embedded browser page through a named browser function,
 * routes them to handlers and posts each response back to the page. function accepts only a single
 * string argument and passes it to handleRequest, which parses it into a request. A get_symbols
 * request goes to a background ChatRequestJob; any other command is dispatched through the router
 * right away on the UI thread. Both paths end in respond, which queues the reply script on the
 * display's async queue.
 */
package com.belterio.eclipse.shared.chat;

import com.google.gson.Gson;
import com.belterio.eclipse.shared.api.chat.ChatMessageRequest;
import com.belterio.eclipse.shared.api.chat.ChatMessageResponse;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

public class BrowserBridge extends BrowserFunction {

  private static Logger logger = LogManager.getLogger(BrowserBridge.class);

  /**
   * Package-visible so ChatRequestJob can dispatch through the same router off the UI thread.
   */
  final ChatRouter router;

  private final Gson gson;

  public BrowserBridge(final Browser browser, final String name, final ChatRouter router,
      final Gson gson) {
    super(browser, name);
    this.router = router;
    this.gson = gson;
  }

  @Override
  public Object function(final Object[] arguments) {
    try {
      if (arguments.length == 1 && arguments[0] instanceof String) {
        final String message = (String) arguments[0];
        this.handleRequest(message);
      }
      else {
        logger.warn(
            "Got unexpected amount or types of arguments: " + Arrays.toString(arguments));
      }
    }
    catch (SWTException swtException) {
      swtException.printStackTrace();
    }
    return super.function(arguments);
  }

  /**
   * Posts the response to the page as a JSON message through window.postMessage, allowing any
   * target origin; the raw request text is used only for the warning log.
   */
  final void respond(final String request, final ChatMessageRequest deserializedRequest,
      final ChatMessageResponse response) {

    if (response.getError() != null) {
      logger.warn("Responding with error to chat app. "
          + "Request was: " + request
          + ", read as: " + deserializedRequest.getCommand()
          + ", Error: " + response.getError());
    }

    if (!this.getBrowser().isDisposed()) {
      this.getBrowser().getDisplay().asyncExec(
          () -> this.getBrowser().execute(
              "window.postMessage(" + this.gson.toJson(response) + ", '*')"));
    }
    else {
      logger.warn("Browser has been disposed. Unable to post message.");
    }
  }

  private void handleRequest(final String message) {
    // Keep in mind that Browser functions are always called on the UI thread.
    final ChatMessageRequest deserializedRequest = this.gson.fromJson(
        message, ChatMessageRequest.class);
    final String command = deserializedRequest.getCommand();
    if (Arrays.asList("get_symbols").contains(command)) {
      final Job job = new ChatRequestJob(this,
          "Handle Chat Message Request: " + command, deserializedRequest, message);
      job.setSystem(true);
      job.schedule();
    }
    else {
      final ChatMessageResponse response = this.router.dispatch(deserializedRequest);
      this.respond(message, deserializedRequest, response);
    }
  }

}
