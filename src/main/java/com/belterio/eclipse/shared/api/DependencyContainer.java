package com.belterio.eclipse.shared.api;

import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.chat.CapabilitiesManager;

/**
 * Hands out the shared instances. The facade is created on first use, so nothing touches the
 * binary before a request is sent.
 */
public class DependencyContainer {
    private static BinaryRequestFacade binaryRequestFacade;

    public static synchronized BinaryRequestFacade instanceOfBinaryRequestFacade() {
        if (binaryRequestFacade == null) {
            binaryRequestFacade = new BinaryRequestFacade();
        }
        return binaryRequestFacade;
    }

    public static CapabilitiesManager instanceOfChatEnabledState() {
        return CapabilitiesManager.getInstance();
    }
}
