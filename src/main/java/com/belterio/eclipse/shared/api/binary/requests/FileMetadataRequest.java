package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.google.gson.JsonObject;

import java.util.Collections;

/**
 * Asks for the binary's metadata of a file; the reply is kept as raw JSON.
 */
public class FileMetadataRequest implements BinaryRequest<JsonObject> {
    String path;

    public FileMetadataRequest(String path) {
        this.path = path;
    }

    @Override
    public Class<JsonObject> response() {
        return JsonObject.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("FileMetadata", this);
    }
}
