package com.belterio.eclipse.shared.actions;

import com.belterio.eclipse.shared.api.chat.WorkspaceFoldersResponse;
import com.belterio.eclipse.shared.workspace.ProjectPaths;

import java.util.List;
import java.util.Optional;

public final class WorkspaceFoldersHandler extends NoPayloadRequestHandler<WorkspaceFoldersResponse> {

  @Override
  public Optional<WorkspaceFoldersResponse> execute(Optional<Object> data) {
    List<String> projectPaths = ProjectPaths.getProjectPaths();
    return Optional.of(new WorkspaceFoldersResponse(projectPaths));
  }
}
