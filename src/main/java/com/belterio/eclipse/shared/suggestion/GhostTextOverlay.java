/*
 * Shows a completion as drawn text over the editor without changing the document. The paint
 * listener draws the first line at the offset and the rest one line below, the background listener
 * highlights the offset's line, and the spacing provider opens extra room under the caret line for
 * the lower part. update swaps in new completion state, apply inserts the text into the widget,
 * and dispose detaches the listeners and the spacing provider.
 */
package com.belterio.eclipse.shared.suggestion;

import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.services.ConfigService;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextLineSpacingProvider;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

public final class GhostTextOverlay
	implements LineBackgroundListener, StyledTextLineSpacingProvider, PaintListener, IDisposable {

	private ITextEditorExtension3 editor;
	private Color highlightColor;
	private StyledText textWidget;

	private Completion completion;
	private String lineSuffix;
	private String text;
	private int offset;

	private boolean hasOldSuffix;

	private int caretLine;
	private int extraLineSpacing;
	/**
	 * Spacing read at construction, returned for every line except the caret line.
	 */
	private int originalLineSpacing;

	public GhostTextOverlay(
		int offset,
		Completion completion,
		String lineSuffix,
		ITextViewer viewer,
		ITextEditorExtension3 editor
	) {
		textWidget = viewer.getTextWidget();
		this.editor = editor;
		originalLineSpacing = textWidget.getLineSpacing();

		// Must run before the measurement below, because it sets this.text.
		update(completion, offset, lineSuffix);

		IPreferenceStore store = EditorsUI.getPreferenceStore();
		highlightColor = new Color(
			Display.getCurrent(),
			PreferenceConverter.getColor(store, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR)
		);

		GC gc = new GC(textWidget);
		// Extra room equals the full text's height minus one line. Two lines at 16 px give 32 - 16
		// = 16 under the caret line.
		extraLineSpacing = gc.textExtent(this.text).y - textWidget.getLineHeight();
		gc.dispose();

		textWidget.addPaintListener(this);
		textWidget.addLineBackgroundListener(this);
	}

	public final GhostTextOverlay update(Completion completion, int offset, String lineSuffix) {
		this.completion = completion;
		this.lineSuffix = lineSuffix;
		// Tabs become spaces at the widget's tab width, so "\tx" with 4 tabs becomes "    x".
		// apply inserts this expanded text.
		this.text = completion.text.replaceAll("\t", " ".repeat(textWidget.getTabs()));

		// On apply, the old suffix is removed only when it is non-empty and the line suffix is
		// non-empty.
		this.hasOldSuffix = (
			completion.response.old_suffix != null && completion.response.old_suffix.length() > 0 &&
			!this.lineSuffix.isEmpty()
		);

		this.offset = offset;

		// caretLine is set later on the UI thread, so getLineSpacing sees its previous value until
		// this runs.
		textWidget.getDisplay().asyncExec(() -> {
			this.caretLine = textWidget.getLineAtOffset(this.offset);
			textWidget.setLineSpacingProvider(this);
		});

		return this;
	}

	public void paintControl(PaintEvent e) {
		// With limit 2, the first line is drawn at the offset and everything after the first
		// newline is drawn in one call at x = 2, one line lower.
		String[] lines = this.text.split("\n", 2);

		Point location = textWidget.getLocationAtOffset(offset);
		e.gc.setForeground(ConfigService.CONFIG.getSuggestionColor());
		e.gc.setBackground(highlightColor);
		e.gc.drawText(lines[0], location.x, location.y);

		if (lines.length > 1) {
			e.gc.drawText(lines[1], 2, location.y + textWidget.getLineHeight());
		}
	}

	public final void dispose() {
		textWidget.removePaintListener(this);
		textWidget.removeLineBackgroundListener(this);

		extraLineSpacing = originalLineSpacing;
		textWidget.getDisplay().asyncExec(() -> textWidget.setLineSpacingProvider(null));
	}

	public final Completion getCompletion() {
		return completion;
	}

	public final int getOffset() {
		return offset;
	}

	/**
	 * Forces plain INSERT mode for the edit and restores the previous mode in finally, even if a
	 * replacement throws.
	 */
	public final void apply() {
		ITextEditorExtension3.InsertMode insertMode = ITextEditorExtension3.INSERT;
		if (editor != null) {
			insertMode = editor.getInsertMode();
			editor.setInsertMode(ITextEditorExtension3.INSERT);
		}

		try {
			// Removes old_suffix first, then inserts text plus new_suffix at the same offset. The
			// caret lands before new_suffix: text "bar" at 10 puts it at 13.
			if (hasOldSuffix) {
				textWidget.replaceTextRange(offset, completion.response.old_suffix.length(), "");
			}
			textWidget.replaceTextRange(offset, 0, text + completion.response.new_suffix);
			textWidget.setCaretOffset(offset + text.length());
		} finally {
			if (editor != null) {
				editor.setInsertMode(insertMode);
			}
		}
	}

	@Override
	public final Integer getLineSpacing(int line) {
		if (line == caretLine) {
			return extraLineSpacing;
		}
		return originalLineSpacing;
	}

	@Override
	public final void lineGetBackground(LineBackgroundEvent event) {
		// Compares line indexes, so the whole line holding the offset gets the highlight.
		if (textWidget.getLineAtOffset(event.lineOffset) == textWidget.getLineAtOffset(this.offset)) {
			event.lineBackground = this.highlightColor;
		}
	}

	private static Color createColor() {
		IPreferenceStore store = EditorsUI.getPreferenceStore();
		return new Color(
			Display.getCurrent(),
			PreferenceConverter.getColor(store, AbstractDecoratedTextEditorPreferenceConstants.EDITOR_CURRENT_LINE_COLOR)
		);
	}
}
