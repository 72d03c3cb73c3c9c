/*
 * Has no fields, so it is sent as {"Uninstall":{}}. Gson parses the reply into UninstallResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests.uninstall;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Tells the binary that the plug-in is being uninstalled.
 */
public class UninstallRequest implements BinaryRequest<UninstallResponse> {

    @Override
    public Class<UninstallResponse> response() {
        return UninstallResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Uninstall", this);
    }
}
