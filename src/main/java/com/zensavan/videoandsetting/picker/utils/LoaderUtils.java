/*
 * Turns a list of directory paths into two parallel strings: the hash codes of the lower-cased
 * paths and the last path segments, each joined by the separator ','.
 */
package com.zensavan.videoandsetting.picker.utils;

import android.text.TextUtils;

import androidx.core.util.Pair;

import java.io.File;
import java.util.List;

public class LoaderUtils {


    /**
     * Empty or null paths are skipped. For /sdcard/DCIM, an empty path and /sdcard/Movies, the
     * second string is DCIM','Movies, and the first holds the two hash codes in the same order
     * with the same separator.
     */
    public static Pair<String,String> parseDirInfoFromPathList(List<String> dirs){
        String dirHashCodes = "";
        String bucketNames = "";
        for (int i = 0; i < dirs.size(); i++) {
            String path = dirs.get(i);
            if (!TextUtils.isEmpty(path)) {
                File dir = new File(path);
                String bucketName = dir.getName();
                // The hash string is non-empty after any accepted path, so it decides whether both
                // strings need a separator, and no leading separator is ever written.
                if (!dirHashCodes.isEmpty()) {
                    dirHashCodes = dirHashCodes + "','";
                    bucketNames = bucketNames + "','";
                }

                //dir path to hash code
                dirHashCodes = dirHashCodes + String.valueOf(path.toLowerCase().hashCode());
                bucketNames = bucketNames + bucketName;
            }

        }
        return new Pair<>(dirHashCodes, bucketNames);
    }
}
