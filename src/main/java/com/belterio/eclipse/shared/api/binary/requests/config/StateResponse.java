/*
 * Gson-mapped account and connection state. SerializedName maps snake_case JSON keys to camelCase
 * fields, and the nested enums map wire strings to constants. The equals overload compares only
 * service level and health status.
 */
package com.belterio.eclipse.shared.api.binary.requests.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class StateResponse {
    /**
     * Wire names differ from constant names: "Free" reads as Starter and "Business" as Enterprise,
     * while Pro and Trial match.
     */
    public enum ServiceLevel {
        @SerializedName("Free")
        Starter,
        @SerializedName("Pro")
        Pro,
        @SerializedName("Business")
        Enterprise,
        @SerializedName("Trial")
        Trial
    }

    public enum CloudConnectionHealthStatus {
        Ok,
        Failed
    }

    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("service_level")
    public ServiceLevel serviceLevel;
    @SerializedName("cloud_connection_health_status")
    public CloudConnectionHealthStatus cloudConnectionHealthStatus;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("user_avatar_url")
    public String avatarUrl;

    @SerializedName("user_email")
    public String userEmail;

    @SerializedName("is_email_verified")
    public Boolean emailVerified;

    /**
     * Element type is Object, so Gson fills it with its default maps, lists, strings and numbers.
     */
    public List<Object> subscriptions;

    /**
     * Compares only service level and connection health; token, user name and avatar are ignored.
     * A missing field equals only a missing field.
     */
    public boolean equals(StateResponse other) {
        if (other == null) return false;
        return Objects.equals(other.serviceLevel, this.serviceLevel) &&
                Objects.equals(other.cloudConnectionHealthStatus, this.cloudConnectionHealthStatus);
    }
}
