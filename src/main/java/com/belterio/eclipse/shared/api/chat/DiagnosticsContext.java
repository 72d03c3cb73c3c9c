/*
 * Collects markers overlapping the editor selection as DiagnosticView entries for chat context.
 * from takes the markers of the editor's resource and keeps those whose character range touches
 * the selection. It returns the errors if there are any, otherwise the warnings. getDiagnosticView
 * turns each marker into its message, its 1-based line and that line's text.
 */
package com.belterio.eclipse.shared.api.chat;

import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.chat.context.EnrichingContextHandler;
import com.belterio.eclipse.shared.suggestion.DocumentText;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.ITextEditor;

public class DiagnosticsContext implements IEnrichingContext {
  /**
   * Logs under EnrichingContextHandler's logger name.
   */
  private static Logger logger = LogManager.getLogger(EnrichingContextHandler.class);
  private final List<DiagnosticView> diagnostics;
  private final EnrichingContextType type = EnrichingContextType.Diagnostics;

  public DiagnosticsContext(List<DiagnosticView> diagnostics) {
    this.diagnostics = diagnostics;
  }

  public DiagnosticsContext() {
    this.diagnostics = new ArrayList<>();
  }

  /**
   * Returns an empty context when there is no document or selection, the offset is -1, the input
   * is no workspace resource, or the marker lookup fails.
   */
  public static DiagnosticsContext from(ITextEditor editor) {
    // Null when the editor input isn't a workspace resource; this is checked inside the lambda.
    IResource resource = editor.getEditorInput().getAdapter(IResource.class);
    return EditorSession.getDocument(editor)
            .flatMap(document -> EditorSession.getTextSelection(editor)
                    .map(selection -> {
                      List<DiagnosticView> errors = new ArrayList<>();
                      List<DiagnosticView> warnings = new ArrayList<>();

                      int selectionStart = selection.getOffset();
                      // For example, offset 10 and length 5 give the range 10 to 15, and a bare
                      // caret at 10 gives 10 to 10.
                      int selectionEnd = selectionStart + selection.getLength();

                      // Offset -1 means no selection, and a file outside the workspace has no
                      // resource to hold markers. Both are checked before any marker lookup.
                      if (selectionStart == -1 || resource == null) {
                        return new DiagnosticsContext();
                      }

                      IMarker[] markers;
                      try {
                        // A null type with subtypes included returns markers of every type.
                        markers = resource.findMarkers(null, true, IResource.DEPTH_INFINITE);
                      } catch (CoreException e) {
                        logger.warn("Failed to get markers", e);
                        return new DiagnosticsContext();
                      }

                      for (IMarker marker : markers) {
                        // Missing attributes default to -1, so a marker without a character range
                        // has end -1, which is below any selection start of 0 or more, and is
                        // skipped.
                        int markerSeverity = marker.getAttribute(IMarker.SEVERITY, -1);
                        int markerStart = marker.getAttribute(IMarker.CHAR_START, -1);
                        int markerEnd = marker.getAttribute(IMarker.CHAR_END, -1);

                        // The overlap test is inclusive at both ends: a marker spanning 15 to 20
                        // touches a selection of 10 to 15 and is kept, one from 16 to 20 is not.
                        if (markerEnd < selectionStart || markerStart > selectionEnd) {
                          continue;
                        }
                        DiagnosticView markerAttributes = getDiagnosticView(marker, document);
                        // Markers of any other severity, such as info, are dropped.
                        if (markerSeverity == IMarker.SEVERITY_ERROR) {
                          errors.add(markerAttributes);
                        } else if (markerSeverity == IMarker.SEVERITY_WARNING) {
                          warnings.add(markerAttributes);
                        }
                      }

                      // Warnings are reported only when there are no errors; one error and three
                      // warnings yield just the error.
                      return new DiagnosticsContext(errors.isEmpty() ? warnings : errors);
                    })
            )
            .orElse(new DiagnosticsContext());
  }

  private static DiagnosticView getDiagnosticView(IMarker marker, IDocument document) {
    // LINE_NUMBER is 1-based and is made 0-based for DocumentText; a marker without one gives -1.
    int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, 0) - 1;
    String lineText;

    try {
      lineText = DocumentText.getLineText(lineNumber, document);
    } catch (BadLocationException e) {
      logger.warn("Failed to get line text at cursor", e);
      lineText = "";
    }

    String message;
    try {
      // getAttribute returns null for an absent message, so the stored message can be null.
      message = (String) marker.getAttribute(IMarker.MESSAGE);
    } catch (CoreException e) {
      logger.warn("Failed to get marker message", e);
      message = "";
    }

    // The line number goes back to 1-based, matching the marker's own value, or 0 when it had
    // none.
    return new DiagnosticView(message, lineNumber + 1, lineText);
  }

  @Override
  public EnrichingContextType getContextType() {
    return type;
  }
}
