/*
 * Attaches a CompletionController to text editors across workbench windows. subscribe registers
 * this object as a window listener and processes the windows already open. Each processed window
 * gets this object as a part listener, and each editor open in the window's active page, or opened
 * later, gets a controller added as a listener on its document. unsubscribe removes the window and
 * part listeners, but controllers already attached stay on their documents. All controllers share
 * the one binary held by this singleton.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.binary.BelterioBinary;
import com.belterio.eclipse.shared.api.binary.BelterioBinaryImpl;
import com.belterio.eclipse.shared.suggestion.CompletionController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

public class InlineCompletionService implements IPartListener2, IWindowListener {
  static Logger logger = LogManager.getLogger(InlineCompletionService.class);
  /**
   * Created once with the singleton and passed to every controller this service creates.
   */
  private BelterioBinary binary = new BelterioBinaryImpl();
  private static InlineCompletionService inlineCompletionService;

  public static InlineCompletionService getInstance() {
    if (inlineCompletionService == null) {
      inlineCompletionService = new InlineCompletionService();
    }
    return inlineCompletionService;
  }

  /**
   * Private, so getInstance is the only way to get the single instance.
   */
  private InlineCompletionService() {}

  public void subscribe() {
    // Register a window listener to receive notifications about editor windows
    IWorkbench wb = PlatformUI.getWorkbench();
    // Covers windows opened later; the loop below handles windows that exist now.
    wb.addWindowListener(this);

    // Call eventually open editors
    for (IWorkbenchWindow window : wb.getWorkbenchWindows()) {
      handleWindowOpened(window);
    }
  }

  public void unsubscribe() {
    IWorkbench wb = PlatformUI.getWorkbench();
    wb.removeWindowListener(this);

    for (IWorkbenchWindow window : wb.getWorkbenchWindows()) {
      // Only part listeners are removed here; document listeners added by editorOpened are left
      // attached.
      handleWindowClosed(window);
    }
  }

  @Override
  public void windowActivated(IWorkbenchWindow window) {}

  @Override
  public void windowDeactivated(IWorkbenchWindow window) {}

  @Override
  public void windowClosed(IWorkbenchWindow window) {
    handleWindowClosed(window);
  }

  @Override
  public void windowOpened(IWorkbenchWindow window) {
    handleWindowOpened(window);
  }

  private void handleWindowOpened(IWorkbenchWindow window) {
    window.getPartService().addPartListener(this);

    // Call eventually open editors
    for (IEditorReference reference : window.getActivePage().getEditorReferences()) {

      editorOpened(reference);
    }
  }

  private void handleWindowClosed(IWorkbenchWindow window) {
    window.getPartService().removePartListener(this);
  }

  @Override
  public void partClosed(IWorkbenchPartReference partRef) {}

  @Override
  public void partOpened(IWorkbenchPartReference ref) {
    editorOpened(ref);
  }

  private ITextEditorExtension3 editorFromRef(IWorkbenchPartReference ref) {
    // With false, getPart does not restore a part that has not been created yet, so such an editor
    // yields null and fails the instanceof checks.
    IWorkbenchPart part = ref.getPart(false);

    if (part instanceof ITextEditorExtension3) {
      return (ITextEditorExtension3) part;
    }

    return null;
  }

  private ITextViewer viewerFromRef(IWorkbenchPartReference ref) {
    IWorkbenchPart part = ref.getPart(false);

    if (part instanceof AbstractTextEditor) {
      AbstractTextEditor editor = (AbstractTextEditor) part;
      // The viewer is obtained through the editor's adapter mechanism; null means the editor
      // exposes none.
      ITextViewer viewer = editor.getAdapter(ITextViewer.class);
      if (viewer != null) {
        return viewer;
      }
    }

    return null;
  }

  /**
   * Returns null for a non-editor reference, for an editor whose input cannot be created, or for
   * an input without a file-system path. In those cases the controller receives a null path.
   */
  private IPath pathFromRef(IWorkbenchPartReference ref) {
    if (ref instanceof IEditorReference) {
      IEditorReference eref = (IEditorReference) ref;

      IEditorInput input;

      try {
        input = eref.getEditorInput();
      } catch (PartInitException e) {
        return null;
      }

      if (input instanceof IPathEditorInput) {
        IPathEditorInput pinput = (IPathEditorInput) input;
        return pinput.getPath();
      }
    }

    return null;
  }

  /**
   * Null when the part has no ITextEditor adapter or no document provider; otherwise the
   * provider's document for the editor's current input.
   */
  private static IDocument getPartDocument(IEditorPart part) {
    ITextEditor editor = part.getAdapter(ITextEditor.class);
    IDocument document = null;

    if (editor != null) {
      IDocumentProvider provider = editor.getDocumentProvider();
      if (provider != null) {
        document = provider.getDocument(editor.getEditorInput());
      }
    }

    return document;
  }

  private void editorOpened(IWorkbenchPartReference ref) {
    try {
      IWorkbenchPart part = ref.getPart(false);
      ITextViewer viewer = viewerFromRef(ref);

      // Only editor parts whose viewer is a TextViewer (plain or projection) get a controller; all
      // others are skipped.
      if (!(part instanceof IEditorPart) || !(viewer instanceof TextViewer)) {
        return;
      }

      IEditorPart editor = (IEditorPart) part;
      IDocument document = getPartDocument(editor);
      TextViewer viewerExtension = (TextViewer) viewer;
      IPath path = pathFromRef(ref);

      // A null document throws here and lands in the catch below, so that editor is skipped and an
      // error is logged.
      document.addDocumentListener(new CompletionController(document, editorFromRef(ref), viewer, viewerExtension, path, binary));

    } catch (Exception e) {
      logger.error("Failed to enable belterio document listener", e);
      return;
    }
  }
}
