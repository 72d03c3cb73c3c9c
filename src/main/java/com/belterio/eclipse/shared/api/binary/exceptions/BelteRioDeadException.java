package com.belterio.eclipse.shared.api.binary.exceptions;

/**
 * The binary process is not running or could not be reached. Unchecked, because
 * BinaryProcessRequester.request declares nothing.
 */
public class BelteRioDeadException extends RuntimeException {

    public BelteRioDeadException(String message) {
        super(message);
    }

    public BelteRioDeadException(Throwable cause, String message) {
        super(message, cause);
    }
}
