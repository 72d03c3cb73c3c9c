/*
 * Contract for sending typed requests to the binary process and controlling it.
 */
package com.belterio.eclipse.shared.api.binary;

public interface BinaryProcessRequester {

	<R> R request(BinaryRequest<R> request);

	Long pid();

	void destroy();

}
