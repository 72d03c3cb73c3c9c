/*
 * Reply to a chat message, keyed by the request id, that carries either a payload or an error
 * string. The one left unused stays null.
 */
package com.belterio.eclipse.shared.api.chat;

public class ChatMessageResponse {
    private final String id;
    private Object payload = null;
    private String error = null;

    public ChatMessageResponse(String id) {
        this.id = id;
    }

    public ChatMessageResponse(String id, Object payload) {
        this(id);
        this.payload = payload;
    }

    /**
     * For a String argument, overload resolution picks this constructor over the Object one, so a
     * String always becomes the error and never the payload.
     */
    public ChatMessageResponse(String id, String error) {
        this(id);
        this.error = error;
    }

    public ChatMessageResponse(String id, Exception e) {
        this(id);
        // Stores only the exception's message, which can itself be null.
        this.error = e.getMessage();
    }

    public Object getPayload() {
        return payload;
    }

    public String getError() {
        return error;
    }

    public String getId() {
        return id;
    }
}
