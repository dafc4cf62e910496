/*
 * requestPermission and requestSetting store the listener in a static field and start this
 * activity. onCreate reads the mode from the intent and shows either the permission prompt or the
 * app's settings page. The prompt result and the return from settings both end in
 * finishWithResult, which calls the listener once, clears it and finishes. Only one request can be
 * pending, because a second call replaces the stored listener.
 */
package com.zensavan.andpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Invisible activity that shows the system permission prompt, or the app's settings page, and
 * reports back when it is closed.
 */
public class PermissionActivity extends Activity {
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";
    private static final int MODE_PERMISSION = 1;
    private static final int MODE_SETTING = 2;
    private static final int REQUEST_CODE = 1;

    /**
     * Static so the listener outlives the intent launch. finishWithResult takes it and nulls it,
     * so a stored listener fires at most once.
     */
    private static PermissionResultListener sListener;

    public static void requestPermission(Context context, String[] permissions, PermissionResultListener listener) {
        sListener = listener;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_MODE, MODE_PERMISSION);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        // NEW_TASK lets callers pass a non-activity context, such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void requestSetting(Context context, PermissionResultListener listener) {
        sListener = listener;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_MODE, MODE_SETTING);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance does not ask again. The outstanding prompt or settings screen still
        // reports back through the callbacks below.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        int mode = intent.getIntExtra(KEY_MODE, 0);
        // Below API 23 there is no runtime prompt. That case, like an unknown mode, falls to the
        // last branch and finishes at once.
        if (mode == MODE_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
            // A missing array is replaced by an empty one.
            requestPermissions(permissions == null ? new String[0] : permissions, REQUEST_CODE);
        } else if (mode == MODE_SETTING) {
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            try {
                // If no activity handles the settings intent, the RuntimeException is caught and
                // the listener is still called.
                startActivityForResult(settings, REQUEST_CODE);
            } catch (RuntimeException e) {
                finishWithResult();
            }
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are ignored, and the listener receives no arguments, so it has to
        // check the permissions again itself.
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored too, so any return from settings counts as done.
        finishWithResult();
    }

    private void finishWithResult() {
        // Cleared before the call, so a listener that starts a new request keeps its own listener
        // instead of having it wiped afterwards.
        PermissionResultListener listener = sListener;
        sListener = null;
        if (listener != null) {
            listener.onPermissionResult();
        }
        finish();
    }

    public interface PermissionResultListener {
        void onPermissionResult();
    }
}
