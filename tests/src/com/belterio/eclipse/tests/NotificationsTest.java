/*
 * Tests notifications from the engine's queue to SWT popups and back. A notification appended to
 * the file named in the environment is polled and shown as a popup, found by its label text. A
 * button click in that popup sends NotificationAction to the engine. Other tests execute
 * NotificationOption directly, and feed BinaryNotificationsService a requester that returns fixed
 * JSON or throws. One test shortens the popup's static dismiss delay by reflection. find and popup
 * walk the widget tree, and notification builds a one-option Info notification.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belterio.eclipse.shared.api.binary.BinaryProcessRequester;
import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.notifications.BinaryNotification;
import com.belterio.eclipse.shared.api.binary.requests.notifications.NotificationOptions;
import com.belterio.eclipse.shared.api.services.BinaryNotificationsService;
import com.belterio.eclipse.shared.notifications.NotificationGroup;
import com.belterio.eclipse.shared.notifications.NotificationOption;
import com.belterio.eclipse.shared.notifications.NotificationPopup;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class NotificationsTest {

  /** The first control under {@code parent} of that type with that text. */
  static <T extends Control> T find(Composite parent, Class<T> type, String text) {
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child) && text.equals(child instanceof Label ? ((Label) child).getText() : ((Button) child).getText())) {
        return type.cast(child);
      }
      T found = child instanceof Composite ? find((Composite) child, type, text) : null;
      if (found != null) return found;
    }
    return null;
  }

  /** The open popup that shows this message. */
  static Shell popup(String message) {
    for (Shell shell : Display.getCurrent().getShells()) {
      // Only visible shells count.
      if (shell.isVisible() && find(shell, Label.class, message) != null) return shell;
    }
    return null;
  }

  static BinaryNotification notification(String id, String message) {
    BinaryNotification notification = new BinaryNotification();
    notification.id = id;
    notification.message = message;
    notification.notificationType = "Info";
    // One option, OK, with no actions.
    notification.options = List.of(new NotificationOptions("OK", List.of()));
    return notification;
  }

  @Test
  public void aQueuedNotificationIsShownAndItsOptionGoesToTheEngine() throws Exception {
    Engine.ready();
    // Appending a JSON line queues a notification for the engine. The label text has no <b> tags,
    // which the popup lookup below relies on.
    Files.writeString(Paths.get(System.getenv("BELTERIO_STUB_NOTIFICATIONS")),
        "{\"id\": \"n1\", \"message\": \"<b>Update</b> is ready\", \"notification_type\": \"Info\", "
            + "\"options\": [{\"key\": \"Install\", \"actions\": [\"Install\"]}], \"state\": \"s1\"}\n",
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    Shell[] shell = new Shell[1];
    // Waits up to 30 s, since the popup appears only after the service's next poll.
    Engine.waitFor(() -> (shell[0] = popup("Update is ready")) != null, 30);

    int from = Engine.requests().size();
    // Clicking Install must close the popup and send the option key as selected, together with its
    // actions and the notification's message, type and state.
    find(shell[0], Button.class, "Install").notifyListeners(SWT.Selection, new Event());
    assertTrue(shell[0].isDisposed());
    assertEquals("NotificationAction {\"id\": \"n1\", \"selected\": \"Install\", \"message\": \"<b>Update</b> is ready\", "
        + "\"notification_type\": \"Info\", \"actions\": [\"Install\"], \"state\": \"s1\"}",
        Engine.request("NotificationAction", from, 5));
  }

  @Test
  public void onlyTheOpenHubActionAlsoSendsTheConfigRequest() throws Exception {
    Engine.ready();
    BinaryNotification notification = notification("n2", "Hub");
    int from = Engine.requests().size();
    // Later only dismisses, while Open also carries OpenHub. So of the two executions, only the
    // second adds a Configuration request after its NotificationAction.
    new NotificationOption(notification, new NotificationOptions("Later", List.of("Dismiss"))).execute();
    new NotificationOption(notification, new NotificationOptions("Open", List.of("Dismiss", "OpenHub"))).execute();
    // Request names are the first word of each log line. Other requests sent meanwhile, such as
    // polls, are filtered out.
    List<String> sent = Engine.requests().subList(from, Engine.requests().size()).stream()
        .map(line -> line.split(" ")[0])
        .filter(name -> name.equals("NotificationAction") || name.equals("Configuration"))
        .collect(Collectors.toList());
    assertEquals(List.of("NotificationAction", "NotificationAction", "Configuration"), sent);
  }

  @Test
  public void aResponseWithoutAListOrNoResponseShowsNothing() throws Exception {
    // answer[0] is the JSON the requester returns, or null to make it throw.
    String[] answer = {"{}"};
    BinaryProcessRequester requester = new BinaryProcessRequester() {
      @Override
      public <R> R request(BinaryRequest<R> request) {
        if (answer[0] == null) throw new IllegalStateException("engine down");
        // Gson parses the text into the request's response type, so "{}" gives a response with no
        // notification list.
        return new Gson().fromJson(answer[0], request.response());
      }

      @Override
      public Long pid() {
        return null;
      }

      @Override
      public void destroy() {
      }
    };
    BinaryNotificationsService service = new BinaryNotificationsService();
    Field facade = BinaryNotificationsService.class.getDeclaredField("binaryRequestFacade");
    facade.setAccessible(true);
    // Replaces the service's private facade so its polls reach this requester instead of the
    // engine.
    facade.set(service, new BinaryRequestFacade(requester));
    int shells = Display.getCurrent().getShells().length;

    // Polls once with an empty response and once with a throwing requester; neither may open a
    // shell.
    service.poll();
    answer[0] = null;
    service.poll();
    // Spins the UI loop for a second so any popup the polls scheduled would have been created.
    long end = System.currentTimeMillis() + 1000;
    Engine.waitFor(() -> System.currentTimeMillis() > end, 5);
    assertEquals(shells, Display.getCurrent().getShells().length);
  }

  @Test
  public void theTimeoutDismissesThePopup() throws Exception {
    // dismissDelay is static, so lowering it affects every popup, and the finally block restores
    // it.
    Field delay = NotificationPopup.class.getDeclaredField("dismissDelay");
    delay.setAccessible(true);
    int before = delay.getInt(null);
    delay.setInt(null, 500);
    try {
      NotificationPopup.show(new NotificationGroup(notification("n3", "Soon gone")));
      Shell[] shell = new Shell[1];
      Engine.waitFor(() -> (shell[0] = popup("Soon gone")) != null, 5);
      // The popup must close by itself within 5 s once the 500 ms delay runs out.
      Engine.waitFor(shell[0]::isDisposed, 5);
    } finally {
      delay.setInt(null, before);
    }
  }
}
