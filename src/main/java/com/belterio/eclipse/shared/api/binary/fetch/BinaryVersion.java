package com.belterio.eclipse.shared.api.binary.fetch;

/**
 * One installed version of the binary, named as in the .active file.
 */
public class BinaryVersion {
    private final String version;

    public BinaryVersion(String version) {
        this.version = version;
    }

    public String getVersionFullPath() {
        return BinaryFetchUtils.versionFullPath(version);
    }
}
