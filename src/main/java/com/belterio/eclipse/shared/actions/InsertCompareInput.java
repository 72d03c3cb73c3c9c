/*
 * Backs the compare dialog that InsertCodeHandler opens for a diff. The constructor fixes the
 * labels and which side is editable. prepareInput, run before the dialog opens, builds one changed
 * DiffNode from two TextContentElement leaves and keeps the right one. okPressed reads that leaf's
 * edited text back, writes it into the document in place of the current code, and saves the active
 * editor.
 */
package com.belterio.eclipse.shared.actions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

import com.belterio.eclipse.shared.chat.EditorSession;

/**
 * Compare dialog input. The left side shows the current code, read-only, and the right side shows
 * the new code, editable. On OK the right side's code, as edited, is written into the document.
 */
final class InsertCompareInput extends CompareEditorInput {
	private final String currentCode;
	private final String newCode;
	private final IDocument document;
	private InsertCodeHandler handler;
	private TextContentElement rightElement;
	
	public InsertCompareInput(InsertCodeHandler handler, String currentCode, String newCode, IDocument document) {
		super(new CompareConfiguration());
		this.currentCode = currentCode;
		this.newCode = newCode;
		this.document = document;
		
		CompareConfiguration compareConfiguration = getCompareConfiguration();
		compareConfiguration.setLeftLabel("Current Code");
		compareConfiguration.setRightLabel("New Code");
		compareConfiguration.setLeftEditable(false);
		compareConfiguration.setRightEditable(true);
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException {
		try {
			monitor.beginTask("Comparing...", IProgressMonitor.UNKNOWN);
			
			TextContentElement leftElement = new TextContentElement("Current", currentCode);
			rightElement = new TextContentElement("New", newCode);

			// No ancestor is given, so this is a two-way comparison, and CHANGE marks the pair as
			// differing.
			DiffNode diffNode = new DiffNode(null, Differencer.CHANGE, null, leftElement, rightElement);

			monitor.done();
			return diffNode;
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
	}

	@Override
	public boolean isDirty() {
		// Reports unsaved changes regardless of whether the right side was edited.
		return true;
	}

	@Override
	public boolean okPressed() {
		// Saving the changes writes the right side's edits into rightElement.
		super.okPressed();
		try {
			FindReplaceDocumentAdapter findReplaceAdapter = new FindReplaceDocumentAdapter(document);
			// Searches forward from offset 0 for the first literal, case-sensitive match of the
			// current code, neither whole-word nor regex. For a document "a\nfoo\nb" with current
			// code "foo" edited to "bar", the region is offset 2, length 3, and the result is
			// "a\nbar\nb"; later matches stay untouched.
			IRegion region = findReplaceAdapter.find(0, currentCode, true, true, false, false);

			if (region != null) {
				document.replace(region.getOffset(), region.getLength(), rightElement.getContent());
				EditorSession.getActiveTextEditor().ifPresent(editor -> editor.doSave(null));
				return true;
			} else if (document.getLength() == 0) {
				document.set(rightElement.getContent());
				EditorSession.getActiveTextEditor().ifPresent(editor -> editor.doSave(null));
				return true;
			} else {
				InsertCodeHandler.logger.warn("Could not find comparable code in document");
				// The document is left unchanged and nothing is saved.
				return false;
			}
		} catch (BadLocationException ex) {
			InsertCodeHandler.logger.warn("Failed to replace diff", ex);
			return false;
		}
	}
}
