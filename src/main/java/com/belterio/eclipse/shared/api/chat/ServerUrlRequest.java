/*
 * Asks for a server URL for one ChatCommunicationKind.
 */
package com.belterio.eclipse.shared.api.chat;

public class ServerUrlRequest {
    private final ChatCommunicationKind kind;

    public ServerUrlRequest(ChatCommunicationKind kind) {
        this.kind = kind;
    }

    public ChatCommunicationKind getKind() {
        return kind;
    }
}
