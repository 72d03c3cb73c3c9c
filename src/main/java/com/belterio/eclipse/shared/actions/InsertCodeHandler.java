/*
 * Applies code sent in a payload to the active text editor, either directly or through a compare
 * dialog. process acts only when an active text editor, its document, its text selection and the
 * payload are all present; if any is absent, nothing happens. A payload with a diff opens
 * InsertCompareInput, which writes the result itself when OK is pressed. A payload without one
 * replaces the current selection with its code and saves.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.api.chat.InsertRequestPayload;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;

public class InsertCodeHandler extends PayloadHandler<InsertRequestPayload, Object> {
	private final Gson gson;
	/**
	 * Static and package-visible so that InsertCompareInput logs through it as well.
	 */
	static Logger logger = LogManager.getLogger(InsertCodeHandler.class);

	public InsertCodeHandler(Gson gson) {
		this.gson = gson;
	}

	@Override
	public final Optional<Object> process(Optional<InsertRequestPayload> payload) {
		EditorSession.getActiveTextEditor().ifPresent(editor -> {
			EditorSession.getDocument(editor).ifPresent(document -> {
				EditorSession.getTextSelection(editor).ifPresent(selection -> {
					payload.ifPresent(insertPayload -> {
						if (insertPayload.getDiff() != null) {
							String currentCode = insertPayload.getDiff().getComparableCode();
							String newCode = insertPayload.getDiff().getNewCode();
							// Show compare view
							showCompare(document, currentCode, newCode);
						} else {
							// Normal insert behavior
							replaceSelection(document, selection, insertPayload.getCode());
							// The save runs even when replaceSelection has only logged a failed
							// replace.
							editor.doSave(null);
						}
					});
				});
			});
		});
		return Optional.empty();
	}

	private void showCompare(IDocument document, String currentCode, String newCode) {
		InsertCompareInput compareInput = new InsertCompareInput(this, currentCode, newCode, document);

		try {
			// run must come first: it calls prepareInput, which builds the diff tree and the
			// editable right element that okPressed later reads.
			compareInput.run(new NullProgressMonitor());
			CompareUI.openCompareDialog(compareInput);
		} catch (InterruptedException e) {
			logger.warn("Compare operation interrupted", e);
		} catch (InvocationTargetException e) {
			logger.warn("Compare operation failed", e);
		}
	}

	private static void replaceSelection(IDocument document, TextSelection selection, String code) {
		try {
			// An empty selection has length 0, so the code is inserted at the caret without
			// removing text.
			document.replace(selection.getOffset(), selection.getLength(), code);
		} catch (BadLocationException ex) {
			logger.warn("Failed to insert code", ex);
		}
	}

	@Override
	public final Optional<InsertRequestPayload> parse(JsonElement message) {
		return Optional.ofNullable(gson.fromJson(message, InsertRequestPayload.class));
	}
}
