/*
 * Declares the contract for asking the system for permissions from an activity and checking
 * whether one is granted.
 */
package com.quick.gamebox.game.permission;

import android.app.Activity;
import android.content.Context;

public interface PermissionCallback {
    void requestPermissions(Activity activity, String[] permissions, ResultHandler resultHandler);

    boolean hasPermission(Context context, String permission);

    interface ResultHandler {
    }
}
