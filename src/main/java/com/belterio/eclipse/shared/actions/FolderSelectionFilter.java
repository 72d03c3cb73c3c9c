/*
 * Tree filter for the folder dialog that shows only projects and folders. Plain files and any
 * element that is not a workspace resource are hidden.
 */
package com.belterio.eclipse.shared.actions;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

final class FolderSelectionFilter extends ViewerFilter {
	private BrowseFolderHandler browser;

	FolderSelectionFilter(BrowseFolderHandler browser) {
	}

	public final boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IResource) {
			int type = ((IResource) element).getType();
			return type == IResource.PROJECT || type == IResource.FOLDER;
		}
		return false;
	}
}
