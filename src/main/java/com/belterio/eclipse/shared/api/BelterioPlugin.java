/*
 * Serves as the plugin's single entry object for hub, snooze and chat actions. The instance is
 * made lazily on the first getInstance call. At that point its two fields are filled from
 * DependencyContainer, and the instance methods use them from then on. Chat is switched on or off
 * by replacing the whole ChatState held by the capabilities manager. Opening the chat goes through
 * the active workbench page, and initializeChat is static, so it can run before any instance
 * exists.
 */
package com.belterio.eclipse.shared.api;

import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.EventRequest;
import com.belterio.eclipse.shared.api.binary.requests.config.ConfigRequest;
import com.belterio.eclipse.shared.api.chat.ChatView;
import com.belterio.eclipse.shared.api.services.SnoozeService;
import com.belterio.eclipse.shared.chat.AuthStatus;
import com.belterio.eclipse.shared.chat.CapabilitiesManager;
import com.belterio.eclipse.shared.chat.ChatBootstrap;
import com.belterio.eclipse.shared.chat.ChatState;

import java.util.Collections;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class BelterioPlugin {
    static Logger logger = LogManager.getLogger(BelterioPlugin.class);

    private BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
    private CapabilitiesManager chatEnabledState = DependencyContainer.instanceOfChatEnabledState();

    private static BelterioPlugin instance;

    /**
     * The first call builds the instance and every later call returns that same object; the check
     * and the assignment are not guarded, so this relies on callers reaching it from one thread.
     */
    public static BelterioPlugin getInstance() {
        if(instance == null) {
            instance = new BelterioPlugin();
        }

        return instance;
    }

    /**
     * The ConfigRequest is sent before the click event, one after the other on the same facade;
     * both results are ignored.
     */
    public void openHub() {
        this.binaryRequestFacade.executeRequest(new ConfigRequest());
        this.binaryRequestFacade.executeRequest(new EventRequest(
                "Button Click",
                Collections.singletonMap("action_name", "open_hub")));
    }

    public void toggleSnooze() {
        SnoozeService.getInstance().toggleSnooze();
    }

    public void openChat() {
        try {
            // Only PartInitException is caught. The view id must match the placeholder in
            // BelteRioPerspective so the view opens in the left folder.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ChatView.ID);
        } catch (PartInitException e) {
            logger.warn("Failed to show belterio chat.", e);
        }
    }

    /**
     * A fresh default state is built and enabled, then swapped in whole, so nothing set on the
     * previous state carries over.
     */
    public void enableChat() {
        ChatState state = ChatState.createDefault();
        state.enable();
        this.chatEnabledState.setState(state);
    }

    /**
     * Disabling does not flip a flag: it stores a default state whose auth status demands
     * authentication again.
     */
    public void disableChat() {
        ChatState state = ChatState.createDefault();
        state.setAuthStatus(AuthStatus.AUTHENTICATION_REQUIRED);
        this.chatEnabledState.setState(state);
    }

    public static void initializeChat(final Bundle bundle, final boolean isSelfHosted, final Optional<String> serverUrl) {
        ChatBootstrap.initialize(bundle, isSelfHosted, serverUrl);
    }
}
