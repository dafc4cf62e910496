/*
 * Checks a downloaded APK path and reports a Result holding a success flag and, on failure, a
 * message; the only checks are that the archive opens and has a manifest entry.
 */
package com.lorrodex.sdk.apk;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Checks that a file is an installable APK: a readable zip archive holding AndroidManifest.xml.
 */
public class ApkVerifier {

    public static class Result {
        public final boolean isSuccess;
        public final String message;

        Result(boolean isSuccess, String message) {
            this.isSuccess = isSuccess;
            this.message = message;
        }
    }

    public static Result verify(String apkPath) {
        File file = new File(apkPath);
        if (!file.isFile()) {
            return new Result(false, "no file " + apkPath);
        }
        // Any failure to open or read the archive ends in the catch and becomes a failed Result
        // carrying the exception text.
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                return new Result(false, "no AndroidManifest.xml");
            }
            return new Result(true, null);
        } catch (IOException e) {
            return new Result(false, e.toString());
        }
    }
}
