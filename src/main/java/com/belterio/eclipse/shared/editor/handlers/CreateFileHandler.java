/*
 * Creates an empty file at an absolute filesystem path taken from the JSON request, creating any
 * missing parent directories, then refreshes the workspace resource so the new file becomes
 * visible there. Paths outside the workspace and files that already exist are rejected with
 * exceptions; nothing is returned on success.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.CreateNewFileRequest;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.io.File;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

public final class CreateFileHandler extends PayloadHandler<CreateNewFileRequest, Void> {

  private final Gson gson;

  public CreateFileHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<Void> process(Optional<CreateNewFileRequest> payload) throws Exception {
    if (payload.isEmpty() || payload.get().getPath() == null) {
      throw new IllegalArgumentException("Path is required");
    }
    CreateNewFileRequest request = payload.get();
    Path location = new Path(request.getPath());
    // getFileForLocation gives null when the location is not under a workspace project, which the
    // next check turns into an error.
    IFile fileOnWorkspace = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
    if (fileOnWorkspace == null) {
      throw new IllegalArgumentException("Path must be inside the workspace");
    }
    File file = location.toFile();
    // An existing file is never overwritten; the call fails instead.
    if (file.exists()) {
      throw new Exception("FILE_ALREADY_EXISTS");
    }
    // Parents are created first because createNewFile throws when the parent directory is missing.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    file.createNewFile();
    // The file was written through java.io, so DEPTH_ZERO refreshes just this one resource for the
    // workspace model to see it.
    fileOnWorkspace.refreshLocal(IResource.DEPTH_ZERO, null);
    return Optional.empty();
  }

  @Override
  public final Optional<CreateNewFileRequest> parse(JsonElement payload) {
    // Gson yields null for a JSON null, which becomes an empty Optional that process rejects.
    return Optional.ofNullable(gson.fromJson(payload, CreateNewFileRequest.class));
  }
}
