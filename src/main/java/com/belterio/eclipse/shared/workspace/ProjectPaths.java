/*
 * Builds the list of filesystem directories to scan for the open workspace projects. Each open
 * project adds its local location and the paths LinkedResourcesService returns for it. The list is
 * then pruned so no path lies inside another, and returned sorted.
 */
package com.belterio.eclipse.shared.workspace;

import com.belterio.eclipse.shared.api.services.LinkedResourcesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class ProjectPaths {
  public static List<String> getProjectPaths() {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IWorkspaceRoot workspaceRoot = workspace.getRoot();
    IProject[] projects = workspaceRoot.getProjects();
    List<String> result = new ArrayList<>();

    for (IProject project : projects) {
      if (!project.isOpen()) {
        continue;
      }
      IPath location = project.getLocation();
      var localContainer = workspaceRoot.getContainerForLocation(location);
      IPath path = localContainer.getLocation();
      if (path != null) {
        result.add(path.toOSString());
      }

      // find linked resources
      result.addAll(Arrays.asList(LinkedResourcesService.getLinkedResources(project, 20)));
    }

    // memo starting paths
    List<String> scanRoots = new ArrayList<>();
    for (String path : result.toArray(new String[0])) {
      // this is a part of last scan root
      if (!scanRoots.isEmpty()) {
        // Only the last kept root is compared, so a path under an earlier, non-adjacent root
        // survives until the sorted pass below.
        if (path.startsWith(
            scanRoots.get(scanRoots.size() - 1) + System.getProperty("file.separator"))) {
          continue;
        }
      }
      scanRoots.add(path);
    }
    // Sorting places a directory before every path beneath it, since a prefix orders first.
    var sortedPaths = scanRoots.stream().sorted().collect(Collectors.toList());

    // find directories nested within others and create a valid list
    for (int i = 0; i < sortedPaths.size() - 1; i++) {
      var base = sortedPaths.get(i);
      for (int j = i + 1; j < sortedPaths.size(); j++) {
        // The separator suffix keeps "/ab" when base is "/a", while "/a/b" is removed.
        if (sortedPaths
            .get(j)
            .startsWith(base + System.getProperty("file.separator"))) {
          sortedPaths.remove(j);
          // Stepping back rechecks the element that removal shifted into slot j.
          --j;
        }
      }
    }
    return sortedPaths;
  }
}
