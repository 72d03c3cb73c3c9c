/*
 * Reports completion activity to the binary through one shared BinaryRequestFacade: length
 * measurements for an accepted completion, and notices that a suggestion was shown or dropped.
 * Each method builds a single request from the Completion and the file path and passes it to
 * executeRequest. Any exception, including one from a missing field, is logged and swallowed, so
 * callers in editor event handlers never see a failure.
 */
package com.belterio.eclipse.shared.completion;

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

public class CompletionEvents {
    private static Logger log = LogManager.getLogger(CompletionEvents.class);
    /**
     * Fetched once at class load and shared by all three senders.
     */
    private static BinaryRequestFacade binaryFacade = DependencyContainer.instanceOfBinaryRequestFacade();

    public static void sendSelectionEvent(IDocument document, int modelOffset, Completion completion, IPath filepath) {
        try {
            final var request = new SelectionRequest();

            ResultEntry result = completion.response;
            if (filepath != null) {
                request.language = filepath.getFileExtension();
            }
            var oldPrefix = completion.oldPrefix;
            var newPrefix = completion.response.new_prefix;
            // Counts only the characters the completion adds beyond what the user already typed.
            // Pattern.quote keeps regex characters in oldPrefix literal, and the anchor strips it
            // only as a leading match. Example: oldPrefix "pri" and new_prefix "println(" leave
            // "ntln(", so the value is 5. If new_prefix does not start with oldPrefix, nothing is
            // stripped and the full length is used.
            request.netLength = newPrefix.replaceFirst("^" + Pattern.quote(oldPrefix), "").length();
            // Both line lengths are trimmed, so indentation and trailing spaces do not count.
            request.linePrefixLength = DocumentLineReader.linePrefix(document, modelOffset).trim().length();
            request.lineSuffixLength = DocumentLineReader.lineSuffix(document, modelOffset).trim().length();
            request.length = newPrefix.length();
            request.lineNetPrefixLength = request.linePrefixLength - completion.oldPrefix.length();
            // Counts only non-blank lines. Example: "a\n\n  b" gives 2, and an empty new_prefix
            // gives 0.
            request.numOfLines = (int)Arrays.stream(newPrefix.split("\n"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .count();
            CompletionMetadata completionMetadata = result.completion_metadata;
            // Without metadata, origin, kind, context and strength stay unset on the request.
            if (completionMetadata != null) {
                request.origin = completionMetadata.origin;
                request.completionKind = completionMetadata.completion_kind;
                request.snippetContext = completionMetadata.snippet_context;
                // LSP-originated completions send no strength; the others pass their detail
                // through.
                request.strength = completionMetadata.origin == CompletionOrigin.LSP ? null : completionMetadata.detail;
            }
            binaryFacade.executeRequest(new SetStateBinaryRequest(request));
        } catch (Exception e) {
            log.error("Failed to send selection event", e);
        }
    }

    /**
     * currentPath is dereferenced without a check here, unlike in sendSelectionEvent, so a null
     * path ends in the logged exception.
     */
    public static void sendSuggestionShown(Completion completion, IPath currentPath) {
        try {
            binaryFacade.executeRequest(new SuggestionShownRequest(
                    completion.text.length(),
                    currentPath.makeAbsolute().toOSString(),
                    completion.response.completion_metadata
            ));
        } catch (Exception e) {
            log.error("Failed to send suggestion shown event", e);
        }
    }

    /**
     * Builds the same payload as the shown event, plus the reason the suggestion went away.
     */
    public static void sendSuggestionDropped(Completion completion, IPath currentPath,
            SuggestionDroppedReason reason) {
        try {
            binaryFacade.executeRequest(new SuggestionDroppedRequest(
                    completion.text.length(),
                    currentPath.makeAbsolute().toOSString(),
                    completion.response.completion_metadata,
                    reason
            ));
        } catch (Exception e) {
            log.error("Failed to send suggestion dropped event", e);
        }
    }
}
