/*
 * Creates an empty file at an absolute path that must lie inside the workspace, then tells the
 * workspace about it. parse reads the request with Gson. process validates the path, creates
 * missing parent directories and the file on disk, and refreshes just that resource. Every
 * failure, checked or not, leaves process as a thrown exception, and success returns an empty
 * result.
 */
package com.belterio.eclipse.shared.actions;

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

public final class CreateNewFileHandler extends PayloadHandler<CreateNewFileRequest, Void> {
  private final Gson gson;

  public CreateNewFileHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Optional<Void> process(Optional<CreateNewFileRequest> data)  {
    try {
      // A missing request and a request without a path are both rejected before any workspace
      // lookup.
      if (data.isEmpty() || data.get().getPath() == null) {
        throw new IllegalArgumentException("Path is required");
      }

      var fileData = data.get();

      IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fileData.getPath()));

      // getFileForLocation returns null when the path maps to no workspace location, so this check
      // confines creation to the workspace.
      if (iFile == null || iFile.getLocation() == null) {
        throw new IllegalArgumentException("Path is outside the workspace");
      }

      File file = iFile.getLocation().toFile();

      if (file.exists()) {
        // The caller receives this message string for an existing file; it is a checked Exception
        // passed on unwrapped by sneakyThrow.
        throw new Exception("FILE_ALREADY_EXISTS");
      }

      if (!file.getParentFile().exists()) {
        file.getParentFile().mkdirs();
      }

      file.createNewFile();

      // The file was made through java.io, so the workspace model only learns of it here;
      // DEPTH_ZERO refreshes that single resource.
      iFile.refreshLocal(IResource.DEPTH_ZERO, null);

      return Optional.empty();
    } catch (Throwable e) {
      // The original exception type reaches the caller, checked ones included, even though process
      // declares none.
      throw sneakyThrow(e);
    }
  }

  @Override
  public Optional<CreateNewFileRequest> parse(JsonElement requestData) {
    return Optional.ofNullable(gson.fromJson(requestData, CreateNewFileRequest.class));
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
