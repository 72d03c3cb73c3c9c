/*
 * Returns a canned suggestion picked from the text before the cursor, without starting any
 * process, and can be used wherever BelterioBinary is expected.
 */
package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsRequest;
import com.belterio.eclipse.shared.api.binary.requests.CompletionsResponse;

public class BelterioBinaryMock implements BelterioBinary {

    private final String MIDLINE_SUGGESTION = "midline";
    private final String NEWLINE_SUGGESTION = "newline suggestion la la la";

	private final String MULTILINE_SUGGESTION = "line1\nline2\nline3";

    @Override
    public CompletionsResponse requestCompletions(CompletionsRequest request) {
    	String suggestion = requestSingleCompletions(request);
    	CompletionsResponse response = new CompletionsResponse();
    	response.completions = new Completion[1];
    	response.completions[0] = new Completion();
    	response.completions[0].text = suggestion;

    	return response;
    }

	private String requestSingleCompletions(CompletionsRequest request) {
		// The -1 limit keeps trailing empty strings, so "foo\n" splits into ["foo", ""] and the
		// last line reads as empty.
		String[] lines = request.before.split("\n", -1);
		// Fewer than two lines means the cursor is still on the first line.
		if (lines.length < 2) {
			return MIDLINE_SUGGESTION;
		}

		String lastLine = lines[lines.length - 1];
		String secondToLastLine = lines[lines.length - 2];
		// A blank last line means a fresh line; "// multiline\n  " splits into ["// multiline", "
		// "] and returns the three-line suggestion.
		if (lastLine.trim().length() == 0) {
			if (secondToLastLine.contains("multiline")) {
				return MULTILINE_SUGGESTION;
			}
			return NEWLINE_SUGGESTION;
		}

		return MIDLINE_SUGGESTION;
	}
}
