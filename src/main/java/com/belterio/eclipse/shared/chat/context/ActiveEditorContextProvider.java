/*
 * Builds the chat's file context: the absolute path, extension and binary-supplied metadata of the
 * file in the active editor. When there is no active window, page or editor, or the editor's input
 * carries no file path, it uses the first file found by a depth-first walk of the workspace
 * instead. Metadata comes from one FileMetadataRequest sent through the shared facade for each
 * context built.
 */
package com.belterio.eclipse.shared.chat.context;

import com.google.gson.JsonObject;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.FileMetadataRequest;
import com.belterio.eclipse.shared.api.chat.BasicContext;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ActiveEditorContextProvider extends NoRequestHandler<BasicContext> {
    private static Logger logger = LogManager.getLogger(ActiveEditorContextProvider.class);
    private final BinaryRequestFacade requestFacade;

    public ActiveEditorContextProvider(final BinaryRequestFacade requestFacade) {
        this.requestFacade = requestFacade;
    }

    /**
     * The argument is ignored, and each path through this method returns a present Optional, so
     * callers always get some context.
     */
    @Override
    public final Optional<BasicContext> process(final Optional<Object> o) {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow == null) return Optional.of(this.getWorkspaceContext());
        final IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        if (activePage == null) return Optional.of(this.getWorkspaceContext());
        final IEditorPart activeEditor = activePage.getActiveEditor();
        if (activeEditor == null) return Optional.of(this.getWorkspaceContext());
        final IEditorInput editorInput = activeEditor.getEditorInput();

        if (!(editorInput instanceof IPathEditorInput)) return Optional.of(this.getWorkspaceContext());
        final IPathEditorInput pathEditorInput = (IPathEditorInput)editorInput;

        final IPath fullPath = pathEditorInput.getPath();
        // The OS path is turned into an absolute Java path, so a relative path would be resolved
        // against the process working directory.
        final String filePath = Path.of(fullPath.toOSString()).toAbsolutePath().toString();
        // IPath gives null when the name has no extension, so the context's extension may be null.
        final String fileExtension = fullPath.getFileExtension();

        final JsonObject fileMetadata = filePath == null ? null : this.fetchMetadata(filePath);

        return Optional.of(new BasicContext(filePath, fileExtension, fileMetadata));
    }

    /**
     * With no file anywhere in the workspace, the path, extension and metadata are all null, and
     * no metadata request is sent.
     */
    private BasicContext getWorkspaceContext() {
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        final Optional<IPath> firstFile = findFirstFile(root);

        final Optional<String> filePath = firstFile.map(p -> Path.of(p.toOSString()).toAbsolutePath().toString());

        final String fileExtension = firstFile.map(IPath::getFileExtension).orElse(null);

        final JsonObject fileMetadata = filePath.map(this::fetchMetadata).orElse(null);

        return new BasicContext(filePath.orElse(null), fileExtension, fileMetadata);
    }

    /**
     * Searches depth-first in the order members() returns, so a file deep inside an earlier folder
     * wins over a file sitting directly in a later one. For example, with projects A containing
     * src/Main.java and B containing readme.txt, and A listed first, A's Main.java is returned. A
     * CoreException only ends the search in that one container; the caller goes on with its next
     * sibling.
     */
    private static Optional<IPath> findFirstFile(final IContainer container) {
        try {
            for (IResource resource : container.members()) {
                if (resource instanceof IFile) {
                    return Optional.of(resource.getLocation());
                }

                if (resource instanceof IContainer) {
                    final Optional<IPath> nestedFile = findFirstFile((IContainer) resource);
                    if (nestedFile.isPresent()) {
                        return nestedFile;
                    }
                }
            }
        } catch (final CoreException e) {
            logger.warn("Failed to find first file in container", e);
        }
        return Optional.empty();
    }

    /**
     * Sends a request to the binary and waits for its result, so each context build costs one
     * request.
     */
    private JsonObject fetchMetadata(final String filePath) {
        return this.requestFacade.executeRequest(new FileMetadataRequest(filePath));
    }
}
