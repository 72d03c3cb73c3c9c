package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioInvalidResponseException;

/**
 * Allows access to the binary.
 * <p>
 * Calling {@link BinaryProcessRequester#request(BinaryRequest)} with an instance of
 * {@code BinaryRequest} will cause a corresponding instance of {@code response()} to
 * be returned, that represents a response received from the binary.
 *
 * @param <R> the response type of the request.
 */
public interface BinaryRequest<R> {

	/**
	 * Describes the response type for the request.
	 */
	Class<R> response();

	/**
	 * Returns an object representing the request.
	 */
	Object serialize();

	/**
	 * Validate the object received as the response.
	 *
	 * @return boolean values that tells if the received object is valid
	 */
	default boolean validate(R response) {
		// By default every response is accepted. Override this to reject responses that parse but
		// cannot be used.
		return true;
	}

	/**
	 * Describes if the specified invalid response exception should
	 * be allowed for the requester to send the request.
	 */
	default boolean shouldBeAllowed(BelteRioInvalidResponseException e) { return false; }

	/**
	 * A callback for successful requests.
	 */
	default void onSuccess(R response) {
	}
}
