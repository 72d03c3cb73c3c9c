/*
 * Reports the paths of the open workspace projects as supplied by WorkspacePaths, always returning
 * a present response.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.belterio.eclipse.shared.api.chat.WorkspaceFoldersResponse;
import com.belterio.eclipse.shared.workspace.WorkspacePaths;

import java.util.Optional;

public final class GetWorkspaceFoldersHandler extends NoRequestHandler<WorkspaceFoldersResponse> {

  @Override
  public final Optional<WorkspaceFoldersResponse> process(Optional<Object> payload) {
    var projectPaths = WorkspacePaths.getOpenProjectPaths();
    return Optional.of(new WorkspaceFoldersResponse(projectPaths));
  }
}
