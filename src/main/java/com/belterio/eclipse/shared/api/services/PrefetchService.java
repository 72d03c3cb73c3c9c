/*
 * Asks the binary to prefetch a file whenever the selection changes in an editor showing a
 * workspace file other than the last one sent. start posts the listener registration to the UI
 * thread asynchronously and attaches it to the page that is active in the active window at that
 * moment. lastSentFile suppresses repeat requests while the selection moves within one file.
 * Because it is set before the request, a failed request is not retried for that file until a
 * different file has been sent.
 */
package com.belterio.eclipse.shared.api.services;

import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.requests.PrefetchRequest;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class PrefetchService {
  BinaryRequestFacade binaryRequestFacade = DependencyContainer.instanceOfBinaryRequestFacade();
  String lastSentFile = "";
  private static PrefetchService instance;

  public static PrefetchService getInstance() {
    if (instance == null) {
      instance = new PrefetchService();
    }
    return instance;
  }

  public void start() {
    Display
      .getDefault()
      .asyncExec(
        () -> {
          // Only this single page is watched; selections in other windows or pages never trigger a
          // prefetch.
          PlatformUI
            .getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage()
            .addSelectionListener(
              new ISelectionListener() {
                public void selectionChanged(IWorkbenchPart part, ISelection sel) {
                  if (!(part instanceof IEditorPart)) {
                    return;
                  }
                  IEditorInput editorInput = ((IEditorPart) part).getEditorInput();
                  if (!(editorInput instanceof FileEditorInput)) {
                    return;
                  }
                  IFile file = ((FileEditorInput) editorInput).getFile();
                  // The absolute file-system location serves both as the duplicate key and as the
                  // request argument.
                  var path = file.getLocation().toString();
                  if (lastSentFile.equals(path)) {
                    return;
                  }
                  lastSentFile = path;

                  try {
                    binaryRequestFacade.executeRequest(new PrefetchRequest(path));
                  } catch (Throwable t) {
                    // The error is printed and swallowed, so it does not propagate into the
                    // workbench's selection notification.
                    t.printStackTrace();
                  }
                }
              }
            );
        }
      );
  }
}
