/*
 * Two communication kinds that Gson writes as "forward" and "root".
 */
package com.belterio.eclipse.shared.api.chat;

import com.google.gson.annotations.SerializedName;

public enum ChatCommunicationKind {
    @SerializedName("forward") Forward,
    @SerializedName("root") Root
}
