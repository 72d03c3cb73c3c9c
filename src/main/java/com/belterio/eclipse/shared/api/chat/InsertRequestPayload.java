package com.belterio.eclipse.shared.api.chat;

/**
 * Carries the code text of an insert request.
 */
public class InsertRequestPayload {
  private final String code;

  public InsertRequestPayload(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
