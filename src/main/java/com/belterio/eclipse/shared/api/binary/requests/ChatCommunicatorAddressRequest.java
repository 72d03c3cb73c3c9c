/*
 * Sent as {"ChatCommunicatorAddress":{"kind":...}}, and the reply is parsed into
 * ChatCommunicatorAddressResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.belterio.eclipse.shared.api.chat.ChatCommunicationKind;

import java.util.Collections;

/**
 * Asks for the address the chat app talks to, of the given kind.
 */
public class ChatCommunicatorAddressRequest implements BinaryRequest<ChatCommunicatorAddressResponse> {
    /**
     * Gson writes this enum as its constant name, so renaming a constant changes the value sent to
     * the binary.
     */
    ChatCommunicationKind kind;

    public ChatCommunicatorAddressRequest(ChatCommunicationKind kind) {
        this.kind = kind;
    }

    @Override
    public Class<ChatCommunicatorAddressResponse> response() {
        return ChatCommunicatorAddressResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("ChatCommunicatorAddress", this);
    }
}
