/*
 * Static helpers that slice an IDocument's text around an offset, either the whole text before or
 * after it or the current line's text before or after it, without the delimiter. The whole-text
 * variants throw BadLocationException on bad offsets, while the line variants return "" on any
 * failure.
 */
package com.belterio.eclipse.shared.suggestion;

import java.util.Arrays;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public final class DocumentText {

	public static String getTextBeforeOffset(int offset, IDocument document) throws BadLocationException {
		return document.get(0, offset);
	}

	public static String getTextAfterOffset(int offset, IDocument document) throws BadLocationException {
		int docLength = document.getLength();
		// An offset at or past the end yields "" instead of reading a zero or negative length.
		if (offset >= docLength) {
			return "";
		}
		return document.get(offset, docLength - offset);
	}

	public static String getLineTextBeforeOffset(IDocument document, int offset) {
		try {
			IRegion lineInfo = document.getLineInformationOfOffset(offset);
			String lineText = document.get(lineInfo.getOffset(), lineInfo.getLength());
			int lineNumber = document.getLineOfOffset(offset);
			// Position within the line. For a line starting at 10 and offset 14 this is 4.
			int relativeOffset = offset - document.getLineOffset(lineNumber);

			return lineText.substring(0, relativeOffset);
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLineTextAfterOffset(IDocument document, int offset) {
		try {
			IRegion lineInfo = document.getLineInformationOfOffset(offset);
			String lineText = document.get(lineInfo.getOffset(), lineInfo.getLength());
			int lineNumber = document.getLineOfOffset(offset);
			int relativeOffset = offset - document.getLineOffset(lineNumber);

			return lineText.substring(relativeOffset);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Text after the last dot: "a.b.c" gives "c", while "abc" or "a." leave nothing after skipping
	 * and give "undefined".
	 */
	private static String getLastSegment(String path) {
		String[] segments = path.split("\\.");
		return Arrays.stream(segments).skip(Math.max(1, segments.length - 1)).findAny().orElse("undefined");
	}

    /**
     * getLineLength counts the line delimiter, so the returned text keeps its trailing newline.
     */
    public static String getLineText(Integer lineNumber, IDocument document) throws BadLocationException {
        int startOffset = document.getLineOffset(lineNumber);
        int length = document.getLineLength(lineNumber);
        return document.get(startOffset, length);
    }
}
