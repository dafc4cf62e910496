package com.pelvalix.recorder.media.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Maps between the external storage path apps are given (e.g. /sdcard/...) and the real path
 * it resolves to (e.g. /storage/emulated/0/...), which file observers report.
 */
public final class PathMapper {

    private PathMapper() {
    }

    private static String externalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    /** The path with symbolic links resolved. */
    public static String toRealPath(String path) {
        if (path == null) {
            return null;
        }
        return canonical(path);
    }

    /** The path under the external storage root apps use, for a real path below it. */
    public static String fromRealPath(String realPath) {
        if (realPath == null) {
            return null;
        }
        String root = externalRoot();
        String realRoot = canonical(root);
        if (!realRoot.equals(root) && (realPath.equals(realRoot) || realPath.startsWith(realRoot + File.separator))) {
            return root + realPath.substring(realRoot.length());
        }
        return realPath;
    }
}
