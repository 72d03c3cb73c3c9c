/*
 * Opens the file named in a request and selects a line range in it. The path is first resolved
 * against the workspace root. If no existing workspace file matches, an existing regular file at
 * that location on the local file system is opened through a file store instead; a missing file is
 * only logged. In a text editor, the selection runs from the start line through the end of the end
 * line, or the caret goes to the document start when no range is given. Open failures and
 * out-of-range lines are logged, and the result is empty on every return path.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.NavigateToLocationRequestPayload;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.io.File;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.filesystem.EFS;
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

public class NavigateToLocationHandler
    extends PayloadHandler<NavigateToLocationRequestPayload, Object> {
  private final Gson gson;
  private static Logger logger = LogManager.getLogger(NavigateToLocationHandler.class);

  public NavigateToLocationHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<Object> process(Optional<NavigateToLocationRequestPayload> payload) {
    if (!payload.isPresent()) {
      return Optional.empty();
    }

    NavigateToLocationRequestPayload navigateToLocationRequestPayload = payload.get();
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
    IWorkbenchPage page = window.getActivePage();

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IPath location = Path.fromOSString(navigateToLocationRequestPayload.getPath());
    // getFileForLocation gives null when the location lies outside the workspace, and the check
    // below treats that like a missing file.
    IFile file = workspace.getRoot().getFileForLocation(location);

    File externalFile = null;
    // If the file is not in the workspace, fall back to an existing file at that location
    if ((file == null || !file.exists())) {
      externalFile = new File(location.toString());
      if (!externalFile.exists() || !externalFile.isFile()) {
        logger.error("File does not exist: " + location);
        return Optional.empty();
      }
    }
    try {
      IEditorPart editor;
      // A non-null externalFile marks the file-system fallback; otherwise file is an existing
      // workspace file.
      if (externalFile != null) {
        editor =
            IDE.openEditorOnFileStore(
                page, EFS.getLocalFileSystem().getStore(externalFile.toURI()));
      } else {
        // true activates the newly opened editor.
        editor = IDE.openEditor(page, file, true);
      }
      // Editors that are not text editors stay open with no selection made.
      if (editor instanceof ITextEditor) {
        ITextEditor targetEditor = (ITextEditor) editor;
        IDocument document =
            targetEditor.getDocumentProvider().getDocument(targetEditor.getEditorInput());
        if (navigateToLocationRequestPayload.getRange() == null) {
          targetEditor.selectAndReveal(0, 0);
        } else {
          int startLine = navigateToLocationRequestPayload.getRange().getStartLine();
          int endLine = navigateToLocationRequestPayload.getRange().getEndLine();
          int start = document.getLineOffset(startLine);
          int length = document.getLineOffset(endLine) + document.getLineLength(endLine) - start;
          targetEditor.selectAndReveal(start, length);
        }
      }
    } catch (PartInitException | BadLocationException e) {
      // A line number beyond the document makes getLineOffset throw; the file then stays open
      // without a selection.
      logger.error(
          "Failed to navigate: " + navigateToLocationRequestPayload.getPath() + location + e.getMessage());
    }
    return Optional.empty();
  }

  @Override
  public final Optional<NavigateToLocationRequestPayload> parse(JsonElement payload) {
    NavigateToLocationRequestPayload parsedPayload =
        gson.fromJson(payload, NavigateToLocationRequestPayload.class);
    return Optional.ofNullable(parsedPayload);
  }
}
