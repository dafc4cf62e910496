/*
 * Stores the remote and local orientation values in static volatile fields and switches an
 * activity's requested orientation.
 */
package elvetia.gamebox;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 横竖屏切换
 *
 */

public class OrientationHelper {
    /**
     * Orientation of the remote video (set by the session) and of the local screen mode, with
     * Configuration.ORIENTATION_* values.
     */
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Within this class, it is only read and written through its getter and setter.
     */
    private static volatile int screenMode = Configuration.ORIENTATION_PORTRAIT;

    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static int getScreenMode() {
        return screenMode;
    }

    public static void setScreenMode(int value) {
        screenMode = value;
    }

    /**
     * 切换横竖屏
     */

    public static void toggleOrientation(Activity activity, boolean isOrientation) {

        // 判断当前屏幕是横屏还是竖屏
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            // 点击的时候切换成横屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // From portrait, the activity always goes landscape. The stored value becomes 0
            // (Configuration.ORIENTATION_UNDEFINED) only when isOrientation is true; otherwise it
            // stays PORTRAIT.
            if (!isOrientation) {
                setOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else {
                setOrientation(0);
            }
        } else {
            // 根据参数切换成竖屏或横屏
            if (!isOrientation) {
                // From any stored value other than PORTRAIT, isOrientation alone chooses portrait
                // (false) or landscape (true). The stored value is set to match.
                setOrientation(Configuration.ORIENTATION_PORTRAIT);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (isOrientation) {
                setOrientation(0);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
