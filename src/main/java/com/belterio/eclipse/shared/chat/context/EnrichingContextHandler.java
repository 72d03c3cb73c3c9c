/*
 * Answers a chat request that names context types by building one context entry per type from the
 * active text editor. The request JSON is turned into a payload object with the injected Gson, and
 * the result list is wrapped in a response that is always present. Types the editor cannot supply
 * are dropped, so the list may be shorter than the request or empty.
 */
package com.belterio.eclipse.shared.chat.context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.DiagnosticsContext;
import com.belterio.eclipse.shared.api.chat.EditorContext;
import com.belterio.eclipse.shared.api.chat.EnrichingContextRequestPayload;
import com.belterio.eclipse.shared.api.chat.EnrichingContextResponsePayload;
import com.belterio.eclipse.shared.api.chat.IEnrichingContext;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.ui.texteditor.ITextEditor;

public final class EnrichingContextHandler extends PayloadHandler<EnrichingContextRequestPayload, EnrichingContextResponsePayload>{
    private final Gson gson;

    public EnrichingContextHandler(final Gson gson) {
        this.gson = gson;
    }

    @Override
    public final Optional<EnrichingContextResponsePayload> process(final Optional<EnrichingContextRequestPayload> payload) {
        // A missing payload gives an empty list, not an empty response.
        final List<IEnrichingContext> context = payload
                .map(p -> p.getContextTypes().stream()
                        .map(contextType -> {
                            // The active editor is looked up again for each requested type, and a
                            // repeated type yields a repeated entry.
                            final Optional<ITextEditor> activeEditor = EditorSession.getActiveTextEditor();
                            // Editor and Diagnostics are the only types handled; any other type,
                            // or no active text editor, gives null, which the filter removes.
                            switch (contextType) {
                                case Editor:
                                    return activeEditor.map(EditorContext::from).orElse(null);
                                case Diagnostics:
                                    return activeEditor.map(DiagnosticsContext::from).orElse(null);
                            }
                            return null;
                        }).filter(Objects::nonNull)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        return Optional.of(new EnrichingContextResponsePayload(context));
    }

    @Override
    public final Optional<EnrichingContextRequestPayload> parse(final JsonElement element) {
        // Parsing maps the JSON straight onto the request payload class.
        return Optional.of(this.gson.fromJson(element, EnrichingContextRequestPayload.class));
    }
}
