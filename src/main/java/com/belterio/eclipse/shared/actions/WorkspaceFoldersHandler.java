/*
 * Returns the project paths reported by ProjectPaths, taking no request data. The response is
 * always present and holds an empty list only when ProjectPaths returns one.
 */
package com.belterio.eclipse.shared.actions;

import com.belterio.eclipse.shared.api.chat.WorkspaceFoldersResponse;
import com.belterio.eclipse.shared.workspace.ProjectPaths;
import com.belterio.eclipse.shared.editor.handlers.NoRequestHandler;

import java.util.List;
import java.util.Optional;

public final class WorkspaceFoldersHandler extends NoRequestHandler<WorkspaceFoldersResponse> {

  @Override
  public Optional<WorkspaceFoldersResponse> process(Optional<Object> data) {
    List<String> projectPaths = ProjectPaths.getProjectPaths();
    return Optional.of(new WorkspaceFoldersResponse(projectPaths));
  }
}
