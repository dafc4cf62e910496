/*
 * Ensures a path ends with the file separator, adding one only when it is missing.
 */
package com.cmcm.cmgame.utils;

import java.io.File;

public class PathUtils {
    public static String appendSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
