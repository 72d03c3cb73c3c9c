/*
 * Immutable pair of the code to compare against and the new code, both stored exactly as given,
 * nulls included.
 */
package com.belterio.eclipse.shared.api.chat;

public class CodeDiffInstructions {
    private final String comparableCode;

    private final String newCode;

    public CodeDiffInstructions(String comparableCode, String newCode) {
        this.comparableCode = comparableCode;
        this.newCode = newCode;
    }

    public String getComparableCode() {
        return comparableCode;
    }

    public String getNewCode() {
        return newCode;
    }
}
