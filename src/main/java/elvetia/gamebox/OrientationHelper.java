package elvetia.gamebox;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 横竖屏切换
 *
 */

public class OrientationHelper {

    /**
     * 切换横竖屏
     */

    public static void toggleOrientation(Activity activity, boolean isOrientation) {

        // 判断当前屏幕是横屏还是竖屏
        if (OrientationHelper2.getOrientation() == 1) {

            // 点击的时候切换成横屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Landscape is requested whatever isOrientation is. The stored value still follows it:
            // false stores 1, true stores 0.
            if (!isOrientation) {
                OrientationHelper2.setOrientation(1);
            } else {
                OrientationHelper2.setOrientation(0);
            }
        } else {
            // 根据参数切换成竖屏或横屏
            if (!isOrientation) {
                // Same mapping as above: false stores 1 with portrait, true stores 0 with
                // landscape.
                OrientationHelper2.setOrientation(1);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (isOrientation) {
                OrientationHelper2.setOrientation(0);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
