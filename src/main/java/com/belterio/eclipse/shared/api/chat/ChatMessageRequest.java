/*
 * Chat message with an id, a command name and raw JSON data. All three are final and set once by
 * the constructor, and data stays an unparsed JsonElement.
 */
package com.belterio.eclipse.shared.api.chat;

import com.google.gson.JsonElement;

public class ChatMessageRequest {
    private final String id;
    private final String command;
    private final JsonElement data;

    public ChatMessageRequest(String id, String command, JsonElement data) {
        this.id = id;
        this.command = command;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public JsonElement getData() {
        return data;
    }
}
