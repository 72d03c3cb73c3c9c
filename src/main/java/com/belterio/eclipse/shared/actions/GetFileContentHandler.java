/*
 * Reads a workspace file's whole text for the chat side. parse decodes the request with Gson.
 * process checks that the absolute path names an existing workspace file, then reads it straight
 * from disk. Any failure, an I/O error from the read included, leaves as the original exception
 * through sneakyThrow.
 */
package com.belterio.eclipse.shared.actions;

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

public final class GetFileContentHandler extends PayloadHandler<GetFileContentRequest, GetFileContentResponse> {
  private final Gson gson;

  public GetFileContentHandler(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Optional<GetFileContentResponse> process(Optional<GetFileContentRequest> data)  {
    try {
      if (data.isEmpty() || data.get().getFilePath() == null) {
        throw new IllegalArgumentException("File path is required");
      }

      var fileData = data.get();

      Path path = new Path(fileData.getFilePath());

      IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

      // exists() asks the workspace model, so a file on disk that the workspace has not yet
      // refreshed counts as not found.
      if (iFile == null || !iFile.exists()) {
        throw new IllegalArgumentException("File not found");
      }

      // The read goes to the file system by the same path string and decodes it as UTF-8, throwing
      // on malformed input.
      String content = Files.readString(Paths.get(fileData.getFilePath()));

      return Optional.of(new GetFileContentResponse(content));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public Optional<GetFileContentRequest> parse(JsonElement requestData) {
    return Optional.ofNullable(gson.fromJson(requestData, GetFileContentRequest.class));
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
