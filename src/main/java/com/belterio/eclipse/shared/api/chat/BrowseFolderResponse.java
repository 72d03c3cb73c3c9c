/*
 * An immutable holder for one folder path, with no getter.
 */
package com.belterio.eclipse.shared.api.chat;

/**
 * The chosen folder's path.
 */
public class BrowseFolderResponse {
    private final String path;

    public BrowseFolderResponse(String path) {
        this.path = path;
    }
}
