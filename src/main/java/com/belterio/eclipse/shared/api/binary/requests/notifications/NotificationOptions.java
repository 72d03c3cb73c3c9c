/*
 * One selectable notification choice: a key plus its list of untyped actions, both set by the
 * constructor.
 */
package com.belterio.eclipse.shared.api.binary.requests.notifications;

import java.util.List;

public  class NotificationOptions {

    public NotificationOptions(String key, List<Object> actions) {
        this.key = key;
        this.actions = actions;
    }
    public String key;
    public List<Object> actions;

}
