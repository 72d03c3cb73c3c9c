/*
 * Lists workspace root folder paths; the getter is named getWorkspaceFolders even though the field
 * is rootPaths.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class WorkspaceFoldersResponse {
    private final List<String> rootPaths;

    public WorkspaceFoldersResponse(List<String> rootPaths) {
        this.rootPaths = rootPaths;
    }

    public List<String> getWorkspaceFolders() {
        return rootPaths;
    }
}
