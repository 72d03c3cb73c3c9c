/*
 * Inserts a block of code above a given line of the active text editor's document, then selects
 * the inserted text and saves the editor. parse turns the JSON request into a payload through
 * Gson, and process validates it, finds the document behind the active editor and edits it. Any
 * failure, checked or not, leaves process as an unchecked throw through sneakyThrow.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;
import com.belterio.eclipse.shared.api.chat.InsertCodeAtLineRequest;

import java.util.Optional;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public final class InsertAtLineHandler extends PayloadHandler<InsertCodeAtLineRequest, Void> {
    private final Gson gson;
    
    public InsertAtLineHandler(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Optional<Void> process(final Optional<InsertCodeAtLineRequest> maybePayload) {
        try {
            // A missing payload, null code or negative line is rejected here. A line past the
            // document's end is not checked and surfaces instead as the BadLocationException from
            // getLineOffset.
            if (maybePayload.isEmpty() || maybePayload.get().getCode() == null || maybePayload.get().getLineNumber() < 0) {
                throw new IllegalArgumentException("Code and valid line number are required");
            }

            final IEditorPart activeEditor = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow()
                .getActivePage()
                .getActiveEditor();

            if (activeEditor instanceof ITextEditor) {
                final ITextEditor textEditor = (ITextEditor) activeEditor;
                final IDocument document = textEditor.getDocumentProvider()
                    .getDocument(textEditor.getEditorInput());

                final int lineOffset = document.getLineOffset(maybePayload.get().getLineNumber());
                
                document.replace(
                    lineOffset, 
                    0, 
                    maybePayload.get().getCode() + "\n"
                );

                // The selection length is the code's length alone, so the appended newline stays
                // unselected.
                textEditor.selectAndReveal(lineOffset, maybePayload.get().getCode().length());
                textEditor.doSave(null);
            } else {
                throw new Exception("Failed to insert the code");
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }

        return Optional.empty();
    }

    @Override
    public Optional<InsertCodeAtLineRequest> parse(JsonElement request) {
        return Optional.ofNullable(gson.fromJson(request, InsertCodeAtLineRequest.class));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
