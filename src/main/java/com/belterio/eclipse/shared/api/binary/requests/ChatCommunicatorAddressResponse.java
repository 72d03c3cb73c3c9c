/*
 * Gson fills address from the reply's "address" field; it stays null when that field is absent.
 */
package com.belterio.eclipse.shared.api.binary.requests;

public class ChatCommunicatorAddressResponse {
    public String address;
}
