/*
 * Reports the code selected in the active text editor along with its first and last line, counted
 * from 1. Any failure along the way gives an empty result: no editor, no text selection, an empty
 * selection or text, or an offset the document rejects.
 */
package com.belterio.eclipse.shared.chat.context;

import com.belterio.eclipse.shared.api.chat.GetSelectedCodeResponsePayload;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public final class SelectedCodeProvider extends NoRequestHandler<GetSelectedCodeResponsePayload> {

    @Override
    public final Optional<GetSelectedCodeResponsePayload> process(final Optional<Object> o) {
        return EditorSession.getActiveTextEditor()
                .flatMap(EditorSession::getTextSelection)
                .map(textSelection -> {
                    if (textSelection.isEmpty()) {
                        return null;
                    }

                    // The active editor is fetched a second time here to reach its document.
                    final IDocument document = EditorSession.getDocument(EditorSession.getActiveTextEditor().get()).get();
                    final String selectedCode = textSelection.getText();

                    if (selectedCode.isEmpty()) {
                        return null;
                    }

                    final int startLine;
                    final int endLine;

                    try {
                        startLine = document.getLineOfOffset(textSelection.getOffset()) + 1;
                        endLine = document.getLineOfOffset(textSelection.getOffset() + textSelection.getLength()) + 1;
                    } catch (final BadLocationException exception) {
                        return null;
                    }

                    return new GetSelectedCodeResponsePayload(selectedCode, startLine, endLine);
                })
                .filter(Objects::nonNull);
    }
}
