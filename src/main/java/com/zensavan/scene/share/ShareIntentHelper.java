/*
 * Picks how a file becomes a Uri for a share intent: when GuideGate.shouldShowGuide is true
 * FileProviderUri builds it, otherwise LegacyFileUri does, for files and images alike.
 * getProviderFlag always asks LegacyFileUri and does not use the context; ShareDialog stores that
 * flag as the first sort key of each target.
 */
package com.zensavan.scene.share;

import android.content.Context;
import android.net.Uri;

import com.zensavan.scene.share.provider.FileProviderUri;
import com.zensavan.scene.share.provider.LegacyFileUri;
import com.zensavan.util.GuideGate;

import java.io.File;

class ShareIntentHelper {

    static int getProviderFlag(Context context, String packageName, String activityName) {
        return LegacyFileUri.getProviderFlag(packageName, activityName);
    }

    static Uri getFileUri(Context context, String pkg, File file) {
        if (GuideGate.shouldShowGuide(context)) {
            return FileProviderUri.getFileUri(context, pkg, file);
        } else {
            return LegacyFileUri.getFileUri(context, pkg, file);
        }
    }

    static Uri getImageUri(Context context, String pkg, File file) {
        if (GuideGate.shouldShowGuide(context)) {
            return FileProviderUri.getImageUri(context, pkg, file);
        } else {
            return LegacyFileUri.getImageUri(context, pkg, file);
        }
    }
}
