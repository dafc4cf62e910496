package com.zensavan.scene.share.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares files through the app's FileProvider (authority: package name + ".fileprovider"),
 * granting the receiving package read access.
 */
public class FileProviderUri {

    public static String getAuthority(Context context) {
        // This must equal the authority of a declared FileProvider, or getUriForFile throws.
        return context.getPackageName() + ".fileprovider";
    }

    public static Uri getFileUri(Context context, String pkg, File file) {
        Uri uri = FileProvider.getUriForFile(context, getAuthority(context), file);
        // With a null package no grant is made and only the Uri is returned.
        if (pkg != null) {
            context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }

    public static Uri getImageUri(Context context, String pkg, File file) {
        return getFileUri(context, pkg, file);
    }
}
