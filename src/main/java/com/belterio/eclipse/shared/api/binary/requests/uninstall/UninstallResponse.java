/*
 * Field-less response type that carries no data beyond its class.
 */
package com.belterio.eclipse.shared.api.binary.requests.uninstall;

public class UninstallResponse {
}
