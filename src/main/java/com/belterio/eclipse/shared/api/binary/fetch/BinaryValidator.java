package com.belterio.eclipse.shared.api.binary.fetch;

import java.io.File;

/**
 * A binary counts as working when it is a file this process may execute.
 */
public class BinaryValidator {

    public boolean isWorking(String binaryPath) {
        File binary = new File(binaryPath);
        return binary.isFile() && binary.canExecute();
    }
}
