/*
 * Returns the text of a file given by absolute path, once that path is confirmed to be a file the
 * workspace knows. A missing payload, a missing path, or a file that is outside the workspace or
 * absent from it raises IllegalArgumentException.
 */
package com.belterio.eclipse.shared.editor.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belterio.eclipse.shared.api.chat.GetFileContentRequest;
import com.belterio.eclipse.shared.api.chat.GetFileContentResponse;
import com.belterio.eclipse.shared.chat.PayloadHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

public final class GetFileContentHandler
    extends PayloadHandler<GetFileContentRequest, GetFileContentResponse> {

  private final Gson gson;

  public GetFileContentHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public final Optional<GetFileContentResponse> process(Optional<GetFileContentRequest> payload)
      throws Exception {
    if (payload.isEmpty() || payload.get().getFilePath() == null) {
      throw new IllegalArgumentException("File path is required");
    }
    GetFileContentRequest request = payload.get();
    Path path = new Path(request.getFilePath());
    IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
    // exists() checks the workspace resource tree, so a file that is on disk but not yet refreshed
    // into the workspace also fails here.
    if (file == null || !file.exists()) {
      throw new IllegalArgumentException("File not found");
    }
    // Content is read from disk as UTF-8, not from any open editor buffer.
    String fileContent = Files.readString(Paths.get(request.getFilePath()));
    return Optional.of(new GetFileContentResponse(fileContent));
  }

  @Override
  public final Optional<GetFileContentRequest> parse(JsonElement payload) {
    return Optional.ofNullable(gson.fromJson(payload, GetFileContentRequest.class));
  }
}
