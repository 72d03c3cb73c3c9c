/*
 * Collects the filesystem paths of open workspace projects and their linked resources, then drops
 * paths nested under an earlier kept path. Each open project contributes its own location first,
 * followed by its linked resources. The second pass compares each path only with the most recently
 * kept one.
 */
package com.belterio.eclipse.shared.workspace;

import com.belterio.eclipse.shared.api.services.LinkedResourcesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class WorkspacePaths {
  public static List<String> getOpenProjectPaths() {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IWorkspaceRoot root = workspace.getRoot();

    IProject[] projects = root.getProjects();
    List<String> projectPaths = new ArrayList<>();
    for (IProject project : projects) {
      if (!project.isOpen()) {
        continue;
      }
      // The project location is mapped back to a workspace container, and that container's
      // location is recorded only when it is non-null.
      IContainer container = root.getContainerForLocation(project.getLocation());
      IPath projectPath = container.getLocation();
      if (projectPath != null) {
        projectPaths.add(projectPath.toOSString());
      }

      projectPaths.addAll(Arrays.asList(LinkedResourcesService.getLinkedResources(project)));
    }

    // projects can be nested; keep only paths not located under the previously kept one
    List<String> uniqueProjectPaths = new ArrayList<>();
    for (String projectPath : projectPaths.toArray(new String[0])) {

      if (uniqueProjectPaths.isEmpty()) {
        uniqueProjectPaths.add(projectPath);
        continue;
      }

      String last = uniqueProjectPaths.get(uniqueProjectPaths.size() - 1);
      String dirSeperator = System.getProperty("file.separator");
      // Appending the separator avoids false matches: with last "/ws/app", "/ws/app/lib" is
      // skipped but "/ws/application" is kept.
      if (projectPath.startsWith(last + dirSeperator)) {
        // skip adding a child as we already have the parent
        continue;
      }
      uniqueProjectPaths.add(projectPath);
    }

    return uniqueProjectPaths;
  }
}
