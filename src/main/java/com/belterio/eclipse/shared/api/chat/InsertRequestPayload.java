package com.belterio.eclipse.shared.api.chat;

/**
 * Carries the code text of an insert request, and optionally a diff to confirm in a compare dialog.
 */
public class InsertRequestPayload {
  private final String code;
  private CodeDiffInstructions diff;

  public InsertRequestPayload(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  public CodeDiffInstructions getDiff() {
    return diff;
  }
}
