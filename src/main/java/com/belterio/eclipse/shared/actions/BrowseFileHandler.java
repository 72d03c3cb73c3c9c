/*
 * Opens a native file-open dialog on the active workbench window and reports the chosen path back
 * to the chat side. parse turns the request JSON into an array of extension patterns. process then
 * applies them as the dialog's filter and blocks in open(). A cancelled dialog yields an empty
 * result instead of a response. The dialog is built on the workbench shell, so process must run on
 * the SWT UI thread.
 */
package com.belterio.eclipse.shared.actions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belterio.eclipse.shared.api.chat.BrowseFileResponseV2;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class BrowseFileHandler extends PayloadHandler<String[], BrowseFileResponseV2> {
	private static final String FILTERS_KEY = "filters";
	private static final String DIALOG_TITLE = "Select a File";

	@Override
	public final Optional<BrowseFileResponseV2> process(Optional<String[]> data) {
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		FileDialog fileDialog = new FileDialog(parentShell, SWT.OPEN);
		fileDialog.setText(DIALOG_TITLE);

		// When parse found no "filters" object, the dialog keeps SWT's default, unfiltered
		// listing.
		data.ifPresent(filterExtensions -> {
			fileDialog.setFilterExtensions(filterExtensions);
		});

		// open() blocks until the user closes the dialog and returns null on cancel, which is what
		// the branch below tests.
		String filePath = fileDialog.open();

		if (filePath != null) {
			BrowseFileResponseV2 response = BrowseFileResponseV2.fromFilePath(filePath);
			return Optional.of(response);
		} else {
			return Optional.empty();
		}

	}

	@Override
	public final Optional<String[]> parse(JsonElement requestData) {
		return extractFilters(requestData);

	}

	// Turns {"filters": {"name": ["ext", ...]}} into "*.ext" patterns.
	private static Optional<String[]> extractFilters(JsonElement requestData) {
		// Any shape other than an object holding a "filters" object gives an empty result, while a
		// filters object with no array values gives a present but empty array. Example:
		// {"filters": {"Images": ["png", "jpg"], "All": "x"}} yields ["*.png", "*.jpg"]; the
		// non-array "All" entry is skipped and the group names are dropped.
		if (requestData.isJsonObject()) {
			JsonObject jsonObject = requestData.getAsJsonObject();
			if (jsonObject.has(FILTERS_KEY)) {
				JsonElement filtersElement = jsonObject.get(FILTERS_KEY);
				if (filtersElement.isJsonObject()) {
					JsonObject filtersObject = filtersElement.getAsJsonObject();
					List<String> filterList = new ArrayList<>();

					for (Map.Entry<String, JsonElement> entry : filtersObject.entrySet()) {
						if (entry.getValue().isJsonArray()) {
							JsonArray filterArray = entry.getValue().getAsJsonArray();
							filterArray.forEach(extension -> {
								// Each element must be a JSON primitive, because getAsString
								// rejects nested objects and arrays.
								filterList.add("*." + extension.getAsString());
							});
						}
					}

					return Optional.of(filterList.toArray(new String[0]));
				}
			}
		}
		return Optional.empty();
	}

}
