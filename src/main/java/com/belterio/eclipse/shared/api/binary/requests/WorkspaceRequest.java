/*
 * Sent as {"Workspace":{"root_paths":[...]}}. The reply is read as an EmptyResponse.
 */
package com.belterio.eclipse.shared.api.binary.requests;

import com.belterio.eclipse.shared.api.binary.BinaryRequest;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;

/**
 * The root paths of the open projects.
 */
public class WorkspaceRequest implements BinaryRequest<EmptyResponse> {
    /**
     * The annotation sets the snake_case key that is sent; a null array leaves the key out.
     */
    @SerializedName("root_paths")
    String[] rootPaths;

    public WorkspaceRequest(String[] rootPaths) {
        this.rootPaths = rootPaths;
    }

    @Override
    public Class<EmptyResponse> response() {
        return EmptyResponse.class;
    }

    @Override
    public Object serialize() {
        return Collections.singletonMap("Workspace", this);
    }
}
