package com.zensavan.util.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import com.zensavan.R;

import java.util.Locale;

/**
 * Checks and requests of the recorder's system permissions: the overlay (floating window)
 * permission and the app's notifications.
 */
public class AppPermissionChecker {
    public static final int REQUEST_WINDOW_PERMISSION = 1001;
    private static final AppPermissionChecker INSTANCE = new AppPermissionChecker();

    public static AppPermissionChecker getInstance() {
        return INSTANCE;
    }

    /** True when the app may draw over other apps. */
    public boolean hasOverlayPermission(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    public boolean hasWindowPermission(Context context) {
        return hasOverlayPermission(context);
    }

    public boolean isGranted(Context context) {
        return hasOverlayPermission(context);
    }

    public boolean hasPermission(Context context) {
        return hasOverlayPermission(context);
    }

    public boolean isPermitted(Context context) {
        return hasOverlayPermission(context);
    }

    public boolean isFloatWindowEnabled(Context context) {
        return hasOverlayPermission(context);
    }

    public boolean canShowPopupWindow(Context context) {
        return hasOverlayPermission(context);
    }

    /** 1 granted, 0 not granted. */
    public int getOverlayPermissionState(Context context) {
        return hasOverlayPermission(context) ? 1 : 0;
    }

    /** Overlay window permission and notifications both granted. */
    public boolean hasAllPermissions(Context context) {
        return hasOverlayPermission(context) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Window type for floating windows on this system. */
    public int getWindowType(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public int getOverlayType(Context context) {
        return getWindowType(context);
    }

    /**
     * Opens the system's overlay settings for this app.
     * Returns 0 when it could not be opened, 1 when nothing needs waiting for (already granted),
     * 2 when the settings screen was started for a result.
     */
    public int requestWindowPermission(Activity activity) {
        if (hasOverlayPermission(activity)) {
            return 1;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_WINDOW_PERMISSION);
            return 2;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 0;
        }
    }

    /**
     * Opens the app's notification settings. Returns 0 when they could not be opened, 1 when
     * notifications are already enabled, 2 when the settings screen was started for a result
     * with request code 13.
     */
    public int requestNotificationPermission(Activity activity) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return 1;
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivityForResult(intent, 13);
            return 2;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 0;
        }
    }

    /** Opens the app's details page in the system settings; false when that is not possible. */
    public boolean openPermissionSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** How long to wait before checking a permission that was just granted, in ms. */
    public long getPermissionCheckDelay() {
        return isMiui() ? 500 : 0;
    }

    public String getFailureMessage(Context context) {
        return context.getString(R.string.durec_turn_on_float_window_permission_prompt, context.getString(R.string.app_name));
    }

    /** Lower-case manufacturer name, e.g. "xiaomi". */
    public String getManufacturer() {
        return Build.MANUFACTURER == null ? null : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    public boolean isMiui() {
        return TextUtils.equals(getManufacturer(), "xiaomi");
    }

    public void loadGuideGif(Context context, ImageView view) {
        view.setImageResource(R.mipmap.durec_ic_launcher);
    }
}
