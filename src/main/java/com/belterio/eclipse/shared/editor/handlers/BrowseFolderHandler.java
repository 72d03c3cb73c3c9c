/*
 * Shows a tree of the workspace filtered to projects and folders and returns the absolute
 * filesystem path of the one container the user picks. If the dialog is cancelled the result is
 * empty. The request carries no payload.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.BrowseFolderResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public final class BrowseFolderHandler extends PayloadHandler<Void, BrowseFolderResponse> {

  @Override
  public final Optional<BrowseFolderResponse> process(Optional<Void> payload) {
    var dialog =
        new ElementTreeSelectionDialog(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            new WorkbenchLabelProvider(),
            new WorkbenchContentProvider());
    dialog.setTitle("Select a folder");
    // The workspace root is the input, so the top level of the tree lists the projects.
    dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
    dialog.setAllowMultiple(false);
    // FolderFilter hides files and every other resource that is not a folder or a project.
    dialog.addFilter(new FolderFilter(this));

    if (dialog.open() == IDialogConstants.OK_ID) {
      // The filter lets only folders and projects through, both of which are IContainer, so this
      // cast holds for any selection.
      var selectedContainer = (IContainer) dialog.getFirstResult();
      var path = selectedContainer.getLocation().toString();
      return Optional.of(new BrowseFolderResponse(path));
    }

    return Optional.empty();
  }

  @Override
  public final Optional<Void> parse(JsonElement payload) {
    return Optional.empty();
  }
}
