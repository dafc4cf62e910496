/*
 * Wraps java.io.File calls so that a null path, a missing file or a failed operation gives false,
 * with no null checks needed at each call site.
 */
package com.pelvalix.recorder.media.util;

import java.io.File;

/**
 * File operations of the engine that report success instead of throwing.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean delete(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean rename(String from, String to) {
        return from != null && to != null && new File(from).renameTo(new File(to));
    }

    public static boolean makeDirs(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        // True also when the directory already exists, since mkdirs returns false in that case.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
