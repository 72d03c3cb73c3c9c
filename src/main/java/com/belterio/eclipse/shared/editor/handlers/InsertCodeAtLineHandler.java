/*
 * Inserts a request's code as a new line in the active text editor, then selects it and saves the
 * editor. parse reads the JSON payload into a request with the given Gson, and process validates
 * it and edits the document. process returns an empty result on success.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.InsertCodeAtLineRequest;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public final class InsertCodeAtLineHandler extends PayloadHandler<InsertCodeAtLineRequest, Void> {

  private final Gson gson;

  public InsertCodeAtLineHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<Void> process(Optional<InsertCodeAtLineRequest> payload) throws Exception {
    // Rejects a missing payload, null code or a negative line. A line past the document end makes
    // getLineOffset throw, and the exception is rethrown without wrapping.
    if (payload.isEmpty()
            || payload.get().getCode() == null
            || payload.get().getLineNumber() < 0
    ) {
      throw new IllegalArgumentException("Code and valid line number are required");
    }

    IEditorPart editor = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage()
            .getActiveEditor();

    if (editor instanceof ITextEditor) {
      ITextEditor textEditor = (ITextEditor) editor;

      IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
      int offset = document.getLineOffset(payload.get().getLineNumber());
      document.replace(offset, 0, payload.get().getCode() + "\n");
      // Only the code is selected, not the added newline; e.g. code "foo" at offset 10 selects
      // offsets 10 to 13.
      textEditor.selectAndReveal(offset, payload.get().getCode().length());
      // Saves right after the edit, with no progress monitor.
      textEditor.doSave(null);
    } else {
      // Reached when no editor is active or the active editor is not a text editor.
      throw new Exception("Failed to insert the code");
    }
    return Optional.empty();
  }

  @Override
  public final Optional<InsertCodeAtLineRequest> parse(JsonElement payload) {
    InsertCodeAtLineRequest request = gson.fromJson(payload, InsertCodeAtLineRequest.class);
    return Optional.ofNullable(request);
  }
}
