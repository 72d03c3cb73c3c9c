package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;

import java.util.Collections;

/**
 * Starts the sign-in; the callback runs once the binary has answered.
 */
public class LoginRequest implements BinaryRequest<EmptyResponse> {
    // transient: the callback is not part of the request body.
    private final transient Runnable onLogin;

    public LoginRequest(Runnable onLogin) {
        this.onLogin = onLogin;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Login", this);
    }

    @Override
    public void onSuccess(EmptyResponse response) {
        onLogin.run();
    }
}
