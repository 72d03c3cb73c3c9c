/*
 * Holds a snapshot of the active text editor: the whole document text, the selected text, the line
 * holding the start of the selection, that line's text, and the file path. The static factory
 * from(ITextEditor) reads the document and the selection through EditorSession and fills every
 * field from them. If either is absent, it returns a context with empty strings and a null line
 * index. Every field is final, and getContextType always reports Editor.
 */
package com.belterio.eclipse.shared.api.chat;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.context.ActiveEditorContextProvider;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.suggestion.DocumentText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class EditorContext implements IEnrichingContext {
  /**
   * The logger is looked up under ActiveEditorContextProvider's class, so this class's warnings
   * appear under that logger name.
   */
  private static Logger logger = LogManager.getLogger(ActiveEditorContextProvider.class);
  /**
   * Fixed to Editor so that consumers of IEnrichingContext can tell this context apart from the
   * other kinds.
   */
  private final EnrichingContextType type = EnrichingContextType.Editor;
  private final String path;
  private final String fileCode;
  private final String selectedCode;
  private final Integer currentLineIndex;
  private final String lineTextAtCursor;
  /**
   * Starts as an empty list for every instance, and the constructor does not take it as a
   * parameter.
   */
  private final List<JsonElement> selectedCodeUsages = new ArrayList<>();

  public EditorContext(
      String fileCode,
      String selectedCode,
      Integer currentLineIndex,
      String lineTextAtCursor,
      String path) {
    this.fileCode = fileCode;
    this.selectedCode = selectedCode;
    this.currentLineIndex = currentLineIndex;
    this.lineTextAtCursor = lineTextAtCursor;
    this.path = path;
  }

  /**
   * A context is built only when both the document and the selection Optionals are present.
   * Otherwise orElse supplies the all-empty fallback, which is created on every call even when it
   * is not used.
   */
  public static EditorContext from(ITextEditor textEditor) {
    return EditorSession.getDocument(textEditor)
        .flatMap(
            document ->
                EditorSession.getTextSelection(textEditor)
                    .map(
                        textSelection -> {
                          String lineTextAtCursor;
                          Integer currentLineIndex;
                          try {
                            currentLineIndex = getCurrentLineIndex(document, textSelection);
                            lineTextAtCursor = DocumentText.getLineText(currentLineIndex, document);
                          } catch (BadLocationException e) {
                            logger.warn("Failed to get line text at cursor", e);
                            lineTextAtCursor = "";
                            currentLineIndex = null;
                          }
                          return new EditorContext(
                              getDocumentText(document),
                              getSelectionText(textSelection),
                              currentLineIndex,
                              lineTextAtCursor,
                              getPath(textEditor));
                        }))
        .orElse(new EditorContext("", "", null, "", ""));
  }

  private static String getSelectionText(TextSelection textSelection) {
    // A null selection text becomes "" so that callers never receive a null selectedCode from this
    // factory.
    return Optional.ofNullable(textSelection.getText()).orElse("");
  }

  private static String getDocumentText(IDocument document) {
    // A null document content becomes "", which keeps fileCode non-null in the same way.
    return Optional.ofNullable(document.get()).orElse("");
  }

  private static String getPath(ITextEditor editor) {
    IEditorInput editorInput = editor.getEditorInput();
    // Workspace files give their file-system path, and files opened from outside the workspace
    // give the path part of their URI. Any other input type gives "".
    if (editorInput instanceof FileEditorInput) {
      return ((FileEditorInput) editorInput).getPath().toString();
    } else if (editorInput instanceof FileStoreEditorInput) {
      return ((FileStoreEditorInput) editorInput).getURI().getPath();
    }
    return "";
  }

  private static Integer getCurrentLineIndex(IDocument document, TextSelection textSelection)
      throws BadLocationException {
    // IDocument.getLineOfOffset throws BadLocationException when the offset lies outside the
    // document, and from() handles that case.
    return document.getLineOfOffset(textSelection.getOffset());
  }

  @Override
  public EnrichingContextType getContextType() {
    return this.type;
  }
}
