/*
 * Replaces the current selection in the active text editor with the request's code, then saves
 * that editor. process chains EditorSession lookups for the editor, its document and its text
 * selection. If any of these, or the payload, is absent, nothing happens and no error is raised. A
 * BadLocationException from the replace is logged as a warning instead of thrown, and the save
 * still runs afterwards.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.InsertRequestPayload;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.texteditor.ITextEditor;

public class InsertCodeHandler extends PayloadHandler<InsertRequestPayload, Object> {
  private final Gson gson;
  private static Logger logger = LogManager.getLogger(InsertCodeHandler.class);

  public InsertCodeHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<Object> process(Optional<InsertRequestPayload> payload) {
    EditorSession.getActiveTextEditor()
        .ifPresent(
            editor ->
                EditorSession.getDocument(editor)
                    .ifPresent(
                        document ->
                            EditorSession.getTextSelection(editor)
                                .ifPresent(
                                    selection ->
                                        payload.ifPresent(
                                            p -> {
                                              String code = p.getCode();
                                              // An empty selection (length 0) makes this a plain
                                              // insert at the caret offset.
                                              replaceSelection(document, selection, code);
                                              editor.doSave(null);
                                            }))));
    // We don't need to return anything, because the user gets the result in the editor
    return Optional.empty();
  }

  /**
   * Removes length characters from offset and puts the code there; e.g. offset 4, length 3 over
   * "abcdefgh" with "X" gives "abcdXh".
   */
  private static void replaceSelection(
      IDocument document, TextSelection selection, final String code) {
    try {
      document.replace(selection.getOffset(), selection.getLength(), code);
    } catch (BadLocationException e) {
      logger.warn("Failed to insert code", e);
    }
  }

  @Override
  public final Optional<InsertRequestPayload> parse(JsonElement payload) {
    // Gson returns null for a JSON null payload, which becomes an empty Optional here.
    InsertRequestPayload parsedPayload = gson.fromJson(payload, InsertRequestPayload.class);
    return Optional.ofNullable(parsedPayload);
  }
}
