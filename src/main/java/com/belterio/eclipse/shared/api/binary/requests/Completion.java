package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.requests.autocomplete.ResultEntry;

/**
 * One suggestion as the editor shows it: the text to insert, the prefix it completes, and the
 * binary's result it came from.
 */
public class Completion {
    public String text;
    public String oldPrefix;
    public ResultEntry response;
}
