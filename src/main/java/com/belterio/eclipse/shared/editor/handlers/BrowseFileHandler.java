/*
 * Opens a workspace file picker and, when the user confirms, reads the chosen file from disk and
 * returns its text together with its absolute path. The request carries no payload.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.BrowseFileResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

public final class BrowseFileHandler extends PayloadHandler<Void, BrowseFileResponse> {

	@Override
	public final Optional<BrowseFileResponse> process(Optional<Void> payload) throws Exception {
		// false means single selection, and IResource.FILE limits the choices to files under the
		// workspace root.
		var dialog = new FilteredResourcesSelectionDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), false,
				ResourcesPlugin.getWorkspace().getRoot(), IResource.FILE);
		dialog.setTitle("Select a File");
		if (dialog.open() == IDialogConstants.OK_ID) {
			var file = (IFile) dialog.getFirstResult();
			var path = file.getLocation().toString();

			// Reads the file from disk as UTF-8, not from an editor buffer, so unsaved editor
			// changes are not included.
			var code = Files.readString(Paths.get(path));
			return Optional.of(new BrowseFileResponse(code, path));
		}

		// Cancelling or closing the dialog gives an empty result.
		return Optional.empty();
	}

	@Override
	public final Optional<Void> parse(JsonElement payload) {
		return Optional.empty();
	}
}
