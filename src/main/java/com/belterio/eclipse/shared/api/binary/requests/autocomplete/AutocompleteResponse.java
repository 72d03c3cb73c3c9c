/*
 * Plain field holder for an autocomplete reply and its ResultEntry array.
 */
package com.belterio.eclipse.shared.api.binary.requests.autocomplete;

public class AutocompleteResponse {
    public String old_prefix;
    public String[] user_message;
    public ResultEntry[] results;
    public boolean is_locked;
}
