/*
 * Field-less response type that carries no data beyond its class.
 */
package com.belterio.eclipse.shared.api.binary.requests.config;

public class ConfigResponse {
}
