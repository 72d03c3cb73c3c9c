/*
 * Snapshot of chat conversations keyed by string. Each conversation holds an id and a list of
 * untyped message maps.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;
import java.util.Map;

public class ChatStateData {
    /**
     * Stored as given; the getter returns the same map, so changes made through either reference
     * are shared.
     */
    private final Map<String, ChatConversation> conversations;

    public ChatStateData(Map<String, ChatConversation> conversations) {
        this.conversations = conversations;
    }

    public Map<String, ChatConversation> getConversations() {
        return conversations;
    }

    /**
     * messages has no accessor, so other classes cannot read it directly; only id is exposed.
     */
    public static class ChatConversation {
        private final String id;
        private final List<Map<String, Object>> messages;

        public ChatConversation(String id, List<Map<String, Object>> messages) {
            this.id = id;
            this.messages = messages;
        }

        public String getId() {
            return id;
        }
    }
}
