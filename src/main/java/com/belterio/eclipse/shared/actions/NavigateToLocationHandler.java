/*
 * Opens a file in an editor and, when a line range is given, selects and reveals those lines.
 * process resolves the payload's path to a workspace file first and falls back to a plain file on
 * disk when the workspace has none. If neither exists, it throws FileNotFoundException unchecked.
 * Text editors then get the range selected, while editor and offset errors are logged rather than
 * thrown. An absent payload does nothing.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.chat.PayloadHandler;
import com.belterio.eclipse.shared.api.chat.NavigateToLocationRequestPayload;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

public class NavigateToLocationHandler extends PayloadHandler<NavigateToLocationRequestPayload, Object> {
	private final Gson gson;
	private static Logger logger = LogManager.getLogger(NavigateToLocationHandler.class);

	public NavigateToLocationHandler(Gson gson) {
		this.gson = gson;
	}

	@Override
	public final Optional<Object> process(Optional<NavigateToLocationRequestPayload> maybePayload) {
		if (!maybePayload.isPresent()) {
			return Optional.empty();
		}

		NavigateToLocationRequestPayload payload = maybePayload.get();

		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath path = Path.fromOSString(payload.getPath());
		// getFileForLocation maps an absolute file-system path onto a workspace file. It yields
		// null or a handle that does not exist when the path lies outside the workspace, which
		// sends control to the external branch.
		IFile file = workspace.getRoot().getFileForLocation(path);

		// If file doesn't exist in workspace, try opening as external file
		File externalFile = null;
		if (file == null || !file.exists()) {
			externalFile = new File(path.toString());
			if (!externalFile.exists() || !externalFile.isFile()) {
				logger.error("File does not exist: " + path);
				// sneakyThrow lets the checked FileNotFoundException leave a method that does not
				// declare it.
				throw sneakyThrow(new FileNotFoundException("File does not exist: " + path));
			}
		}

		try {
			IEditorPart editor;
			if (externalFile != null) {
				// Open external file
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(externalFile.toURI());
				// Files outside the workspace are opened through the local file-system store,
				// since no IFile stands for them.
				editor = IDE.openEditorOnFileStore(page, fileStore);
			} else {
				// Open workspace file
				editor = IDE.openEditor(page, file, true);
			}

			if (editor instanceof ITextEditor) {
				ITextEditor textEditor = (ITextEditor) editor;
				IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());

				if (payload.getRange() != null) {
					int startLine = payload.getRange().getStartLine();
					int endLine = payload.getRange().getEndLine();

					int startOffset = document.getLineOffset(startLine);
					// The end offset includes endLine's delimiter, because getLineLength counts
					// it. With zero-based lines of 10 characters each, a range of 2 to 3 gives
					// start 20 and end 30 + 10 = 40, selecting 20 characters that cover both lines
					// whole.
					int endOffset = document.getLineOffset(endLine) + document.getLineLength(endLine);

					textEditor.selectAndReveal(startOffset, endOffset - startOffset);
				}
			}
		} catch (PartInitException | BadLocationException e) {
			logger.error("Failed to navigate: " + payload.getPath() + path + e.getMessage());
		}
		return Optional.empty();
	}

	@Override
	public final Optional<NavigateToLocationRequestPayload> parse(JsonElement request) {
		return Optional.ofNullable(gson.fromJson(request, NavigateToLocationRequestPayload.class));
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
