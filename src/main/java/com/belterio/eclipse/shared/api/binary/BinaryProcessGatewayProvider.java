/*
 * Hands out a fresh, unstarted gateway per call; callers must init it.
 */
package com.belterio.eclipse.shared.api.binary;

public class BinaryProcessGatewayProvider {

    public BinaryProcessGateway generateBinaryProcessGateway() {
        return new BinaryProcessGateway();
    }
}
