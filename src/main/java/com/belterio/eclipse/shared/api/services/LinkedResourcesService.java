/*
 * Collects the file-system locations of linked resources by walking a resource tree depth-first. A
 * linked resource is reported itself and never descended into. Containers are searched down to
 * maxDepth levels, 20 by default: with maxDepth 1, only a project's direct members are checked. A
 * container whose members cannot be listed is skipped after the error is printed.
 */
package com.belterio.eclipse.shared.api.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class LinkedResourcesService {
  public static String[] getLinkedResources(IResource resource) {
    return getLinkedResources(resource, 20);
  }

  public static String[] getLinkedResources(IResource resource, int maxDepth) {
    List<String> result = new ArrayList<String>();
    if (resource.isLinked()) {
      result.add(resource.getLocation().toOSString());
    } else if (resource instanceof IContainer && maxDepth > 0) {
      try {
        for (var member : ((IContainer) resource).members()) {
          result.addAll(Arrays.asList(getLinkedResources(member, maxDepth - 1)));
        }
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }
    return result.toArray(new String[0]);
  }
}
