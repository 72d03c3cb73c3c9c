/*
 * Lets the user pick one project or folder from the workspace tree and returns its location on
 * disk. process builds a tree dialog rooted at the workspace root and hides everything but
 * projects and folders through FolderSelectionFilter. It maps OK to a response, and cancel gives
 * an empty result. parse ignores the request body, since nothing in it configures the dialog.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.BrowseFolderResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public final class BrowseFolderHandler extends PayloadHandler<Void, BrowseFolderResponse> {
	
	public BrowseFolderHandler() {
	}
	
	@Override
	public final Optional<BrowseFolderResponse> process(Optional<Void> data) {
	     IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
         ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
                 window.getShell(),
                 new WorkbenchLabelProvider(),
                 new WorkbenchContentProvider());
         
         dialog.setTitle("Select a folder");
         // Rooting the tree at the workspace root makes projects the top-level nodes.
         dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
         dialog.setAllowMultiple(false);
         // The filter accepts only projects and folders, so both kinds can be cast to IContainer
         // after selection.
         dialog.addFilter(new FolderSelectionFilter(this));

         if (dialog.open() == ElementTreeSelectionDialog.OK) {
             IContainer folder = (IContainer) dialog.getFirstResult();
             // getLocation gives the absolute file-system path rather than the workspace-relative
             // one.
             String folderPath = folder.getLocation().toString();
             BrowseFolderResponse response = new BrowseFolderResponse(folderPath);
             return Optional.of(response);
         }

         return Optional.empty();
	}

	@Override
	public final Optional<Void> parse(JsonElement requestData) {
		return Optional.empty();
	}
}
