/*
 * Abstracts what a permission request needs from its host: a Context, a way to launch the
 * permission activity, and rationale answers.
 */
package com.zensavan.andpermission.bridge;

import android.content.Context;
import android.content.Intent;

public abstract class PermissionBridge {
    public abstract Context getContext();
    public abstract void startPermissionActivity(Intent intent, int requestCode);
    public abstract boolean shouldShowRationale(String permission);
}
