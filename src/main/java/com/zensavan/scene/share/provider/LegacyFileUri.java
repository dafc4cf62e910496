package com.zensavan.scene.share.provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Shares files as plain file:// URIs, as before file providers.
 */
public class LegacyFileUri {

    /** Provider flag of a share target: every target reads file URIs alike, so all get 0. */
    public static int getProviderFlag(String packageName, String activityName) {
        return 0;
    }

    public static Uri getFileUri(Context context, String pkg, File file) {
        return Uri.fromFile(file);
    }

    public static Uri getImageUri(Context context, String pkg, File file) {
        return Uri.fromFile(file);
    }
}
