package com.belterio.eclipse.shared.api.binary.exceptions;

/**
 * A response that parsed but failed the request's validate.
 */
public class BelteRioInvalidResponseException extends RuntimeException {

    public BelteRioInvalidResponseException(String message) {
        super(message);
    }
}
