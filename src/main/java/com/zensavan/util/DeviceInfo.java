/*
 * Answers device questions through static methods: vendor detection from Build fields, screen and
 * status bar sizes, system properties and MIUI versions, app-op and overlay permission checks, and
 * opening the notification-access settings page. Several lookups reach hidden platform classes or
 * methods by reflection. These either swallow the failure and return a default, or declare
 * ReflectiveOperationException for the caller. The only state kept is the cached model check used
 * by the real-screen size methods, and AppContextHolder supplies the application context where the
 * caller's context is not used.
 */
package com.zensavan.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class DeviceInfo {

	public static String getDeviceInfoHeader(Context context) {
		if (GuideGate.shouldShowGuide(context)) {}
		return "\nAndroid: ";
	}

    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Null until isMix2 first runs; Build.MODEL does not change while the process lives, so the
     * first answer is kept.
     */
    private static Boolean isMix2Cache;

    public static boolean isMix2() {
        if (isMix2Cache != null) {
            return isMix2Cache;
        }
        if (Build.MODEL.toLowerCase().equals("mix 2")) {
            isMix2Cache = true;
        } else {
            isMix2Cache = false;
        }
        return isMix2Cache;
    }

    /**
     * 是否为小米设备
     **/
    public static boolean isXiaomi() {
        // A manufacturer or board naming Xiaomi counts, and so does any model whose name contains
        // "redmi", such as "Redmi Note 8".
        final boolean xiaomiBuild = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                "xiaomi".equalsIgnoreCase(Build.BOARD);

        final boolean redmiModel = !TextUtils.isEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("redmi");

        return xiaomiBuild || redmiModel;
    }

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 获取Miui系统版本号
     **/
    public static String getMiuiVersionName() {
        try {
            // The PropertyReader value is returned as read. Only when it throws does the
            // getSystemProperty fallback run, and that path returns the value lowercased, or null.
            PropertyReader propReader = PropertyReader.getInstance();
            String version = propReader.getProperty("ro.miui.ui.version.name");
            Log.e(TAG, "get miui version code error, version : " + version);
            return version;
        } catch (Exception e) {
            return getSystemProperty(new Properties(), "ro.miui.ui.version.name");
        }
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) ||
                "meizu".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isLenovo() {
        return "LENOVO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        // Honor devices count as Huawei by their brand.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) ||
                "HUAWEI".equalsIgnoreCase(Build.BRAND) ||
                "HONOR".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static long getTotalMemory() {
        ActivityManager am = (ActivityManager) AppContextHolder.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Total RAM in bytes, as reported by ActivityManager.MemoryInfo.
        return memoryInfo.totalMem;
    }

    //获得状态栏的高度
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            // The dimension id is read from the framework's internal resource class by reflection,
            // and any failure leaves the result 0. Unlike StatusBarHeight, nothing is cached, so
            // each call repeats the lookup.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(dimen).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // getMetrics reports the area available to the app, which can exclude system decorations
        // such as the navigation bar; the getReal* methods below measure the full display.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getRealScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // When the display reports landscape and the model check matches, the fixed value 2160
        // replaces the measured width; getRealScreenHeight does the same for the height in
        // portrait.
        if (metrics.widthPixels > metrics.heightPixels && isMix2()) {
            return 2160;
        }
        return metrics.widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        if (metrics.heightPixels > metrics.widthPixels && isMix2()) {
            return 2160;
        }
        return metrics.heightPixels;
    }

    /**
     * Convert Dp to Pixel
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        // Multiplies by the display density and rounds to the nearest pixel: 25 dp at density 2.75
        // gives 68.75, returned as 69.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
        return Math.round(px);
    }

    public static Point getScreenSize(Context context) {
        // Unlike the width and height helpers, this uses the passed context's window manager, not
        // the application context's.
        WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }


    /**
     * Check if specific operation was allowed for caller package.
     *
     * @param context Context
     * @param opInt   Integer code value of the operation to check. Should be one of OP_*.
     * @return True if the given package's operation is allowed
     */
    public static boolean checkOpAllowed(Context context, int opInt)
            throws ReflectiveOperationException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object systemService = context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is looked up on the service object by reflection; a missing method or a
            // failed invocation propagates as ReflectiveOperationException.
            Method checkOp = systemService.getClass().getMethod("checkOp", int.class, int.class, String.class);
            // Binder.getCallingUid returns this process's own uid when no incoming binder call is
            // being handled.
            Object result = checkOp.invoke(systemService, opInt, Binder.getCallingUid(), context.getPackageName());
            int mode = (Integer) result;
            // Only MODE_ALLOWED counts; ignored, errored and default modes all return false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            // Before KitKat no app-op check is made, and the operation is treated as allowed.
            return true;
        }
    }

    public static boolean canDrawOverlays(Context context)
            throws ReflectiveOperationException {
        // From M on, the public Settings API answers; from Lollipop up to M, the app op is checked
        // through checkOpAllowed; older releases report true. Both checks use AppContextHolder's
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(AppContextHolder.getContext());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return checkOpAllowed(AppContextHolder.getContext(), 24);
        }
        return true;
    }

    public static boolean isFloatWindowPermitted(Context context)
            throws ReflectiveOperationException {
        // Below KitKat this is true without reflection; otherwise app op 45 must be MODE_ALLOWED.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                checkOpAllowed(context, 45);
    }

    /**
     * 获取Miui系统 Incremental version
     * Incremental 是系统更新迭代的版本号
     **/
    public static String getMiuiVersionIncremental() {
        String version = null;

        try {
            PropertyReader propReader = PropertyReader.getInstance();
            version = propReader.getProperty("ro.build.version.incremental");
            Log.e(TAG, "get miui version incremental : " + version);
            return version;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Null when PropertyReader throws, and the stack trace is logged instead.
        return version;
    }

    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            // The method name depends on the API level: collapse up to Jelly Bean, collapsePanels
            // after it. Any reflection failure is printed, and the status bar is left as it is.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
                collapse.setAccessible(true);
            }
            collapse.invoke(statusBarManager);
        } catch (Exception sbCollapseE) {
            sbCollapseE.printStackTrace();
        }
    }


    /**
     * Try to open the notification-access-settings page in device settings.
     *
     * @param context Context
     * @return True if open successfully.
     */
    public static boolean openNotificationListenerSettings(Context context)
            throws ActivityNotFoundException, SecurityException {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The settings page stays out of recents and drops from the back stack once the user
        // leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> riList = pm.queryIntentActivities(intent, 0);
        // No activity handles the action, so nothing is started and false is returned.
        if (riList == null || riList.size() <= 0) {
            return false;
        }
        // With several handlers, the intent is pinned to the system settings activity when an
        // exported handler's package name is found within "com.android.settings". Otherwise the
        // implicit intent goes out as it is and the system chooses. True is returned in both
        // cases, and launch failures propagate as the declared exceptions.
        if (riList.size() != 1) {
            // build consistent jump
            boolean useSettings = false;
            for (ResolveInfo riInfo : riList) {
                if (riInfo.activityInfo != null
                        && "com.android.settings".contains(riInfo.activityInfo.packageName)
                        && riInfo.activityInfo.exported) {
                    // found consistent settings
                    useSettings = true;
                    break;
                }
            }
            if (useSettings) {
                intent.setClassName("com.android.settings",
                        "com.android.settings.Settings$NotificationAccessSettingsActivity");
            }
            context.startActivity(intent);
            return true;
        }
        ResolveInfo ri = riList.get(0);
        // A single handler is started only if it is exported.
        if (ri == null || ri.activityInfo == null || !ri.activityInfo.exported) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    public static boolean isLargeScreen(Context context) {
        // SIZE_MASK isolates the size bits, so both LARGE and XLARGE count as large.
        return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Reads a system property through android.os.SystemProperties.get, found by reflection and
     * passed to readProperty; any failure returns null.
     */
    @Nullable
    public static String getSystemProperty(Properties prop, String key) {
        try {
            // Step 1: Get system property getter method
            Class c = Class.forName("android.os.SystemProperties");
            Method getter = c.getDeclaredMethod("get", String.class);

            // Step 2: Read property or prop.
            return readProperty(prop, getter, key);

        } catch (Exception ignore) {
        }
        return null;
    }

    @Nullable
    private static String readProperty(Properties prop, Method getter, String key) {
        // An entry in prop wins over the live system property, and the getter is called only when
        // prop has no value. The result is lowercased, so "V12" becomes "v12".
        String val = prop.getProperty(key);
        if (val == null) {
            try {
                val = (String) getter.invoke(null, key);
            } catch (Exception ignore) {
            }
        }
        if (val != null) {
            val = val.toLowerCase();
        }
        return val;
    }

    public static String getManufacturer(Context context) {
        String manu = "";
        try {
            manu = Build.MANUFACTURER;
        } catch (Exception e) {
            //异常返回空字符，不返回null
        }
        return manu;
    }

    public static String getModel(Context context) {
        String model = "";
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            //异常返回空字符，不返回null
        }
        return model;
    }
}
