/*
 * Loads a native runtime library with System.load, first rejecting a null or relative path with
 * IllegalArgumentException.
 */
package com.github.welnerix;

import java.io.File;

public final class RuneClrPlatform {

    private RuneClrPlatform() {
    }

    private static void loadRuntimeLibrary(final String absoluteLibraryPath) {
        if (absoluteLibraryPath == null || !new File(absoluteLibraryPath).isAbsolute())
            throw new IllegalArgumentException("RuneCLR runtime library path must be absolute");
        System.load(absoluteLibraryPath);
    }
}
