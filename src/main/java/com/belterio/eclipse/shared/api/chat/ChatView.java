/*
 * Eclipse view that shows the chat web app once chat is enabled, or a loading, sign-in or status
 * message otherwise. init starts the CapabilitiesManager subscription on a background executor.
 * createPartControl registers a StateListener whose callbacks move to the SWT display thread,
 * dispose whatever is showing and build the content matching the new ChatState. The four Optional
 * widget fields hold the current content so disposeOldParts can clear it before each rebuild, and
 * dispose unsubscribes the manager.
 */
package com.belterio.eclipse.shared.api.chat;

import com.belterio.eclipse.shared.chat.AuthStatus;
import com.belterio.eclipse.shared.chat.CapabilitiesManager;
import com.belterio.eclipse.shared.chat.ChatBootstrap;
import com.belterio.eclipse.shared.chat.ChatState;
import com.belterio.eclipse.shared.chat.StateListener;
import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.EventRequest;
import com.belterio.eclipse.shared.api.binary.requests.LoginRequest;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class ChatView extends ViewPart {
  private static final String BELTERIO_ECLIPSE_POST_MESSAGE_FUNCTION_NAME = "belterioEclipsePostMessage";
  public static final String ID = "com.belterio.eclipse.shared.chat.ChatBrowserView";

  private final Logger logger = LogManager.getLogger(ChatView.class);
  BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  /**
   * Cached-pool threads run the blocking subscribe call started in init.
   */
  private ExecutorService excutor = Executors.newCachedThreadPool();
  private Optional<Browser> browser = Optional.empty();
  private Optional<Text> text = Optional.empty();
  private Optional<Composite> textAndLinkView = Optional.empty();
  private Optional<Composite> signInView = Optional.empty();
  private CapabilitiesManager enabledState = DependencyContainer.instanceOfChatEnabledState();
  /**
   * Holds the listener registered by the last createPartControl, so a repeated call replaces it
   * instead of adding a second one.
   */
  private Optional<StateListener> listener = Optional.empty();
  private OpenUrl openUrl = new OpenUrl();

  @Override
  public void init(IViewSite site) throws PartInitException {
    // subscribe runs on the executor since it blocks until the chat settings exist. The listener
    // added in createPartControl receives the resulting state.
    excutor.execute(enabledState::subscribe);
    super.init(site);
  }

  @Override
  public void createPartControl(final Composite parent) {
    // Last state rendered, shared by the queued UI tasks; it is null until the first render, so
    // the first state always draws.
    AtomicReference<ChatState> state = new AtomicReference<>(null);
    // The listener may be called from any thread, so all widget work is deferred to the display
    // thread via asyncExec.
    final StateListener listener = browserState -> {
      // getDisplay on a disposed composite would throw, so a closed view is skipped before
      // posting.
      if (parent.isDisposed()) {
        return;
      }

      parent
        .getDisplay()
        .asyncExec(
          () -> {
            // The view may have closed since this was posted. An identical state is ignored, so
            // the browser isn't torn down and reloaded needlessly.
            if (parent.isDisposed() || state.get() != null && state.get().equals(browserState)) {
              return;
            }

            disposeOldParts();
            // The order of checks matters: idle wins over enabled, and the sign-in view appears
            // only when chat is not enabled and authentication is required.
            if (browserState.isIdle()) {
              displayText(parent, "Loading...");
            } else if (browserState.isEnabled()) {
              displayChatApp(parent, ChatBootstrap.getSettings());
            } else if (browserState.getAuthStatus() == AuthStatus.AUTHENTICATION_REQUIRED) {
              displaySignInView(parent);
            } else {
              displayText(parent, "Belterio Chat is currently in Beta");
            }
            parent.redraw();
            parent.layout();

            // A copy, not the listener's own object, is kept for the next equality check.
            state.set(ChatState.copyOf(browserState));
          });
    };

    // Removes the listener of an earlier createPartControl before registering the new one.
    this.listener.ifPresent(enabledState::removeListener);
    this.listener = Optional.of(listener);

    enabledState.addListener(listener);
  }

  private void displayChatApp(final Composite parent, ChatBrowserSettings settings) {
    Browser browser;
    try {
      // SWT.EDGE requests the Edge WebView2 engine; when it is unavailable, creation throws the
      // SWTError handled below.
      browser = new Browser(parent, SWT.EDGE);
      browser.addOpenWindowListener(
          new OpenWindowListener() {
            @Override
            public void open(final WindowEvent event) {
              final Shell shell = new Shell(parent.getShell());
              shell.setText("Belterio Chat");
              shell.setLayout(new FillLayout());

              final Browser browserPopUp = new Browser(shell, SWT.EDGE);

              event.browser = browserPopUp;
              shell.open();
            }
          });
      // The settings come from ChatBootstrap at render time; the URL is set before the message
      // handler function is installed.
      browser.setUrl(settings.chatAppUrl);
      settings.messageHandlerInitializaiton.init(browser, BELTERIO_ECLIPSE_POST_MESSAGE_FUNCTION_NAME);
      this.browser = Optional.of(browser);
    } catch (SWTError e) {
      // With WebView2 missing on Windows, an event is reported and a link to its download page is
      // shown instead; any other SWTError is rethrown on the UI thread.
      if (e.code == SWT.ERROR_NOT_IMPLEMENTED && SWT.getPlatform() == "win32") {
        binaryRequestFacade.executeRequest(new EventRequest("webview2-missing", new HashMap<>()));
        displayTextAndLink(
            parent,
            "To use Belterio chat please make sure you have Webview2 installed",
            "Go to Webview2 page",
            "https://developer.microsoft.com/en-us/microsoft-edge/webview2");
        return;
      }

      throw e;
    }

    try {
      browser.addProgressListener(new ProgressAdapter() {
        @Override
        public void changed(ProgressEvent event) {
          // A WindowsClipboardPolyfill is created on every progress change of the browser, and the
          // surrounding try covers only adding the listener, not these later callbacks.
          new WindowsClipboardPolyfill(browser);
        }
      });
      logger.debug("Clipboard polyfill was successfully loaded");
    } catch (final Exception e) {
      logger.warn("Clipboard polyfill could not be loaded", e);
    }
  }

  private void displayTextAndLink(final Composite parent, String label, String linkText, String linkPointer) {
    Composite toDisplay = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 10;
    toDisplay.setLayout(layout);

    Text labelObj = new Text(toDisplay, SWT.WRAP);
    labelObj.setText(label);

    Link link = new Link(toDisplay, SWT.NONE);
    // The link markup wraps linkText in an anchor whose href is linkPointer; clicks go to the
    // OpenUrl listener.
    link.setText(String.format("<a href=\"%s\">%s</a>", linkPointer, linkText));
    link.addSelectionListener(openUrl);

    textAndLinkView = Optional.of(toDisplay);
  }

  private void displayText(Composite parent, String label) {
    Text labelObj = new Text(parent, 1);
    labelObj.setText(label);
    text = Optional.of(labelObj);
  }

  private void displaySignInView(final Composite parent) {
    Composite toDisplay = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 10;
    toDisplay.setLayout(layout);

    Text label = new Text(toDisplay, 1);
    label.setText("Please ensure you\u2019re signed in");

    Button button = new Button(toDisplay, SWT.PUSH);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    button.setText("Sign In");
    button.setLayoutData(gridData);
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Settings are read on each click, so the self-hosted flag reflects the current bootstrap
        // settings.
        ChatBrowserSettings settings = ChatBootstrap.getSettings();
        HashMap<String, Object> map = new HashMap<>();
        map.put("isSelfHosted", settings.isSelfHosted);
        binaryRequestFacade.executeRequest(
            new EventRequest("sign-in-clicked", map));
        // The "sign-in-clicked" event is sent first in both cases; self-hosted sign-in then goes
        // through a LoginRequest with an empty callback, otherwise the hub is opened.
        if (settings.isSelfHosted) {
          binaryRequestFacade.executeRequest(new LoginRequest(() -> {}));
        } else {
          BelterioPlugin.getInstance().openHub();
        }
      }
    });
    signInView = Optional.of(toDisplay);
  }

  /**
   * Disposes whichever kinds of content exist, so only the newly built one remains in the parent.
   */
  private void disposeOldParts() {
    if (text.isPresent()) {
      text.get().dispose();
    }
    if (signInView.isPresent()) {
      signInView.get().dispose();
    }
    if (browser.isPresent()) {
      browser.get().dispose();
    }
    if (textAndLinkView.isPresent()) {
      textAndLinkView.get().dispose();
    }
  }

  @Override
  public void setFocus() {
    browser.ifPresent(Browser::setFocus);
  }

  @Override
  public void dispose() {
    // The enabled-state object is unsubscribed before the view itself is disposed.
    enabledState.unsubscribe();
    super.dispose();
  }

  /**
   * Where the chat app is loaded from, and how its browser function is installed in a browser.
   */
  public static class ChatBrowserSettings {
    public final boolean isSelfHosted;
    public final String chatAppUrl;
    /**
     * Called with the browser and BELTERIO_ECLIPSE_POST_MESSAGE_FUNCTION_NAME right after the chat
     * URL is set.
     */
    public final MessageHandlerFunctionInitialization messageHandlerInitializaiton;

    public ChatBrowserSettings(final boolean isSelfHosted, final String chatAppUrl,
        final MessageHandlerFunctionInitialization messageHandlerInitializaiton) {
      this.isSelfHosted = isSelfHosted;
      this.chatAppUrl = chatAppUrl;
      this.messageHandlerInitializaiton = messageHandlerInitializaiton;
    }
  }

  /**
   * Installs the JavaScript function of the given name, through which the chat app sends its
   * messages, in the browser.
   */
  public interface MessageHandlerFunctionInitialization {
    void init(Browser browser, String functionName);
  }
}
