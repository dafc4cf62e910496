/*
 * Adapts a plain Context to the PermissionBridge contract. The contract launches the permission
 * screen and reports whether a rationale should be shown. An Activity context is used directly;
 * any other context falls back to a new-task launch and a reflective call on its PackageManager.
 */
package com.zensavan.andpermission.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class ContextPermissionBridge  extends PermissionBridge {
    private Context context;
    public ContextPermissionBridge(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startPermissionActivity(Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting an activity from a non-activity context requires a new task; no result can
            // come back on this path, so requestCode goes unused here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        // Runtime permission prompts exist only from API 23 (M), so below it no rationale is
        // reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (context instanceof Activity) {
            return ((Activity) context).shouldShowRequestPermissionRationale(permission);
        } else {
            final PackageManager packageManager = context.getPackageManager();
            Class stuff = packageManager.getClass();
            try {
                // Looks up a public method of that name on the runtime PackageManager class; if
                // lookup, access or the call throws, the catch below reports false.
                final Method shouldShowRequestPermissionRationale = stuff.getMethod("shouldShowRequestPermissionRationale", String.class);

                if (!shouldShowRequestPermissionRationale.isAccessible()){
                    shouldShowRequestPermissionRationale.setAccessible(true);
                }
                return (( Boolean ) shouldShowRequestPermissionRationale.invoke(packageManager , permission));
            } catch (Exception e) {
                return false;
            }
        }

    }
}
