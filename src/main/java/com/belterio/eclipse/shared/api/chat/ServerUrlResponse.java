/*
 * Answers a ServerUrlRequest with the resolved URL.
 */
package com.belterio.eclipse.shared.api.chat;

public class ServerUrlResponse {
    private final String serverUrl;

    public ServerUrlResponse(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
