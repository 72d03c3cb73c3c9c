/*
 * Keeps at most one inline suggestion in a static field. create only overwrites that reference, so
 * a previous overlay must be disposed first or its listeners stay attached. dispose detaches the
 * overlay and clears the field, and accept reports, inserts, then disposes.
 */
package com.belterio.eclipse.shared.suggestion;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;

public final class CompletionSession {
	private static CompletionSession current;

	private GhostTextOverlay overlay;
	private IDocument document;
	private IPath path;
	private int offset;

	private CompletionSession(GhostTextOverlay overlay, IDocument document, int offset, IPath path) {
		this.overlay = overlay;
		this.document = document;
		this.offset = offset;
		this.path = path;
	}

	public static CompletionSession create(
		GhostTextOverlay overlay,
		IDocument document,
		int offset,
		IPath path
	) {
		current = new CompletionSession(overlay, document, offset, path);
		return current;
	}

	public static CompletionSession getCurrent() {
		return current;
	}

	public static void dispose() {
		if (current != null) {
			current.overlay.dispose();
			current = null;
		}
	}

	public final void accept() {
		// The selection event runs before apply, so its line measurements see the document without
		// the inserted text.
		SuggestionEvents.sendSelectionEvent(document, offset, overlay.getCompletion(), path);
		overlay.apply();
		dispose();
	}

	public final GhostTextOverlay getOverlay() {
		return overlay;
	}
}
