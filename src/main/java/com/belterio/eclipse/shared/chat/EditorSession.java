/*
 * Keeps at most one pending ghost-text suggestion in a static instance and offers static helpers
 * that reach the active editor, its document, its selection and its file extension. create stores
 * a new session as the shared instance. commit reports the selection through SuggestionEvents,
 * applies the overlay, and then disposeInstance disposes the shared overlay and clears the
 * reference, so getInstance returns null until the next create. The Optional helpers return empty
 * at the first workbench step that yields nothing.
 */
package com.belterio.eclipse.shared.chat;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

import com.belterio.eclipse.shared.suggestion.GhostTextOverlay;
import com.belterio.eclipse.shared.suggestion.SuggestionEvents;

/**
 * An editor in which there are suggestions
 */
public class EditorSession {

    // This class wraps and manages the underlying GhostText manager
    private GhostTextOverlay manager;

    private IDocument document;
    private int offset;
    private IPath path;
    /**
     * The shared session; null before the first create and again after disposeInstance or commit.
     */
    private static EditorSession instance;

    /**
     * Leaves every field unset, so getManager on an object built this way returns null.
     */
    public EditorSession() {
        // do nothing
    }

    /**
     * Walks workbench, window, page and editor in turn, returning empty if any step is null or if
     * the active editor is not a text editor.
     */
    public static Optional<ITextEditor> getActiveTextEditor(){
        var workbench = PlatformUI.getWorkbench();
        var activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if(activeWorkbenchWindow == null){
            return Optional.empty();
        }
        var activePage = activeWorkbenchWindow.getActivePage();
        if(activePage == null){
            return Optional.empty();
        }
        var activeEditor = activePage.getActiveEditor();
        if(activeEditor == null){
            return Optional.empty();
        }
        if(activeEditor instanceof ITextEditor) {
            return Optional.of((ITextEditor)activeEditor);
        }

        return Optional.empty();
    }

    /**
     * Empty when the editor has no document provider or when the provider has no document for the
     * editor's input.
     */
    public static Optional<IDocument> getDocument(ITextEditor textEditor){
        var documentProvider = textEditor.getDocumentProvider();
        if(documentProvider == null){
            return Optional.empty();
        }

        return Optional.ofNullable(documentProvider.getDocument(textEditor.getEditorInput()));
    }

    public static Optional<TextSelection> getTextSelection(ITextEditor textEditor){
        var selectionProvider = textEditor.getSelectionProvider();
        if(selectionProvider == null){
            return Optional.empty();
        }
        var selection = selectionProvider.getSelection();
        // instanceof is false for null, so past this check the cast always yields a non-null
        // TextSelection.
        if(!(selection instanceof TextSelection)){
            return Optional.empty();
        }
        return Optional.ofNullable((TextSelection) selection);
    }

    private static List<String> getOpenProjectPaths() {
        var workspace = ResourcesPlugin.getWorkspace();
        var root = workspace.getRoot();
        var projects = root.getProjects();
        // Only open projects are kept, each mapped to its filesystem location in the operating
        // system's own path form.
        return Arrays.stream(projects).filter(IProject::isOpen)
                .map(p -> p.getLocation().toOSString()).collect(Collectors.toList());
    }

    /**
     * Gives the extension with a leading dot, so a file named Main.java yields ".java". Gives an
     * empty string when there is no active editor, when its input does not adapt to IFile, or when
     * the file has no extension. Any editor counts here, not only text editors.
     */
    public static String getActiveFileExtension(){
        var activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        if (activeEditor == null){
            return "";
        }

        IFile adapter = activeEditor.getEditorInput().getAdapter(IFile.class);
        if (adapter == null || adapter.getFileExtension() == null) {
            return "";
        }
        return "." + adapter.getFileExtension();

    }

    private EditorSession(GhostTextOverlay manager, IDocument document, int offset, IPath path) {
        this.manager = manager;
        this.document = document;
        this.offset = offset;
        this.path = path;
    }

    public static EditorSession create(GhostTextOverlay manager, IDocument document, int offset, IPath path) {
        // Overwrites whatever session was stored before and makes the new one the shared instance.
        instance = new EditorSession(manager, document, offset, path);
        return instance;
    }

    public static EditorSession getInstance() {
        return instance;
    }

    public static void disposeInstance() {
        if (instance != null) {
            // Disposes the overlay before dropping the reference; with no stored instance the call
            // does nothing.
            instance.manager.dispose();
            instance = null;
        }
    }

    /**
     * Commit this suggestion's change to the file being edited
     */
    public void commit() {
        // The completion is read and the event sent before apply and dispose run, while the
        // overlay still holds the suggestion.
        SuggestionEvents.sendSelectionEvent(this.document, this.offset, this.manager.getCompletion(), this.path);
        manager.apply();
        // Clears the shared instance, which is this session only if no later create has replaced
        // it.
        disposeInstance();
    }

    /**
     * @return the manager
     */
    public GhostTextOverlay getManager() {
        return manager;
    }
}
