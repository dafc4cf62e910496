/*
 * Arrays of Android manifest permission names grouped by camera, microphone and storage, in a form
 * that can be passed directly as the varargs of AndPermission's permission methods.
 */
package com.zensavan.andpermission;

import android.Manifest;

public final class Permissions {

    public static final class PermissionGroups {
        /* Camera */
        public static final String[] camera = new String[]{Manifest.permission.CAMERA};

        /* Microphone */
        public static final String[] microphone = new String[]{Manifest.permission.RECORD_AUDIO};

        /* Storage */
        public static final String[] storage = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

}
