/*
 * Implements PermissionCallback as a no-op: requestPermissions does nothing and never calls the
 * handler, and hasPermission reports every permission as granted.
 */
package com.quick.gamebox.game;

import android.app.Activity;
import android.content.Context;

import com.quick.gamebox.game.permission.PermissionCallback;

public class DefaultPermissionHelper implements PermissionCallback {

    @Override
    public void requestPermissions(Activity activity, String[] permissions, ResultHandler handler) {
    }

    @Override
    public boolean hasPermission(Context context, String permission) {
        return true;
    }
}
