/*
 * Reports a suggestion's life to the binary: a selection when it is accepted, shown when it is
 * displayed, and dropped with a reason. Each method builds its request from the completion and the
 * file path and sends it through the shared facade. Any exception is logged and not rethrown, so
 * editor actions that call these methods continue even when reporting fails.
 */
package com.belterio.eclipse.shared.suggestion;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.binary.requests.SuggestionDroppedRequest;
import com.belterio.eclipse.shared.api.binary.requests.SuggestionDroppedRequest.SuggestionDroppedReason;
import com.belterio.eclipse.shared.api.binary.requests.SuggestionShownRequest;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionMetadata;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.CompletionOrigin;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.ResultEntry;
import com.belterio.eclipse.shared.api.binary.requests.selection.SelectionRequest;
import com.belterio.eclipse.shared.api.binary.requests.selection.SetStateBinaryRequest;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;

public class SuggestionEvents {

	private static Logger log = LogManager.getLogger(SuggestionEvents.class);

	/**
	 * Fetched once when the class loads and shared by all three events.
	 */
	private static BinaryRequestFacade requestFacade = DependencyContainer.instanceOfBinaryRequestFacade();

	public static void sendSelectionEvent(IDocument document, int offset, Completion completion, IPath path) {
		try {
			SelectionRequest params = new SelectionRequest();
			ResultEntry response = completion.response;
			// The language is taken from the file extension.
			params.language = path.getFileExtension();
			// new_prefix with oldPrefix stripped from its start. oldPrefix is quoted, so characters
			// such as "(" or "." match themselves. With new_prefix "foobar" and oldPrefix "foo" this
			// is 3.
			params.netLength = completion.response.new_prefix.replaceFirst("^" + Pattern.quote(completion.oldPrefix), "").length();
			// Measured after trim, so indentation is ignored: "    foo" counts as 3.
			params.linePrefixLength = DocumentText.getLineTextBeforeOffset(document, offset).trim().length();
			params.lineSuffixLength = DocumentText.getLineTextAfterOffset(document, offset).trim().length();
			params.length = completion.response.new_prefix.length();
			// Trimmed line prefix minus the typed prefix: a prefix of 10 with oldPrefix "foo"
			// gives 7.
			params.lineNetPrefixLength = params.linePrefixLength - completion.oldPrefix.length();
			// Counts the non-blank lines of new_prefix: "a\n\n  b" counts 2.
			params.numOfLines = (int) Arrays
					.stream(completion.response.new_prefix.split("\n"))
					.map(String::trim)
					.filter(line -> {
						if (line.isEmpty()) {
              return false;
            }
						return true;
					})
					.count();
			CompletionMetadata metadata = response.completion_metadata;
			if (metadata != null) {
				params.origin = metadata.origin;
				params.completionKind = metadata.completion_kind;
				params.snippetContext = metadata.snippet_context;
				// Strength is left null for LSP-origin completions and taken from detail
				// otherwise.
				params.strength = (metadata.origin == CompletionOrigin.LSP) ? null : metadata.detail;
			}
			requestFacade.executeRequest(new SetStateBinaryRequest(params));
		} catch (Exception e) {
			log.error("Failed to send selection event", e);
		}
	}

	public static void sendShownEvent(Completion completion, IPath path) {
		try {
			// Reports the length of the completion text as it is now, which the controller
			// shortens as matching characters are typed.
			SuggestionShownRequest event = new SuggestionShownRequest(
				completion.text.length(),
				path.makeAbsolute().toOSString(),
				completion.response.completion_metadata
			);
			requestFacade.executeRequest(event);
		} catch (Exception e) {
			log.error("Failed to send suggestion shown event", e);
		}
	}

	public static void sendDroppedEvent(Completion completion, IPath path, SuggestionDroppedReason reason) {
		try {
			SuggestionDroppedRequest event = new SuggestionDroppedRequest(
				completion.text.length(),
				path.makeAbsolute().toOSString(),
				completion.response.completion_metadata,
				reason
			);
			requestFacade.executeRequest(event);
		} catch (Exception e) {
			log.error("Failed to send suggestion dropped event", e);
		}
	}

}
