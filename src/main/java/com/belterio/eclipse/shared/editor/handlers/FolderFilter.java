/*
 * Tree filter that keeps only folders and projects. It hides files, the workspace root and any
 * element that is not an IResource.
 */
package com.belterio.eclipse.shared.editor.handlers;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

final class FolderFilter extends ViewerFilter {
  private BrowseFolderHandler owner;

  FolderFilter(BrowseFolderHandler browseFolderHandler) {
    this.owner = browseFolderHandler;
  }

  @Override
  public final boolean select(Viewer viewer, Object parentElement, Object element) {
    if (element instanceof IResource) {
      return switch (((IResource) element).getType()) {
        case IResource.FOLDER, IResource.PROJECT -> true;
        default -> false;
      };
    }
    return false;
  }
}
