package com.belterio.eclipse.shared.api.binary.requests;

/**
 * The response type of requests whose reply carries nothing that is read.
 */
public class EmptyResponse {
}
