/*
 * Static geometry and device helpers for a floating button with a fan of sub-buttons. They give
 * the radius and angle range of the fan, the screen edge nearest a point, the screen size and view
 * positions, and dp conversion. They also provide a short vibration and a reflective switch on
 * window parameters.
 */
package com.zensavan.floatingwindow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.zensavan.R;
import com.zensavan.andpermission.AndPermission;
import com.zensavan.threading.ThreadHelper;

import java.lang.reflect.Field;

public class FloatingWindowUtils {
    /**
     * Distance from the center button's center to a sub-button's center. It is half the center
     * size, plus the gap chosen by count (2 or fewer, 3, 4 or more), plus half the sub-button
     * size; with sizes 48 and 40 and a gap of 10 this is 24 + 10 + 20 = 54.
     */
    public static int getCenterButtonOffset(Resources resources, int buttonCount) {
        int spaceOfS = resources.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);

        int spaceOfCenter = 0;
        if (buttonCount >= 4) {
            spaceOfCenter = resources.getDimensionPixelSize(R.dimen
                    .durec_float_center_sub_button_space_4);
        } else if (buttonCount == 3) {
            spaceOfCenter = resources.getDimensionPixelSize(R.dimen
                    .durec_float_center_sub_button_space_3);
        } else if (buttonCount <= 2) {
            spaceOfCenter = resources.getDimensionPixelSize(R.dimen
                    .durec_float_center_sub_button_space_2);
        }

        int spaceOfCenterO = resources.getDimensionPixelSize(R.dimen
                .durec_float_center_size);

        spaceOfCenterO = spaceOfCenterO / 2 + spaceOfCenter + spaceOfS / 2;
        return spaceOfCenterO;
    }

    public static int[] getSubButtonAngles(int edge) {
        return computeAngles(edge, 4);
    }

    /**
     * Returns {angleFrom, angleTo} in degrees, a half circle chosen by the edge code and inset by
     * the step at both ends. With 4 buttons (step 15), edge 1 gives {-75, 75} and edge 0 gives
     * {165, 15}; an unknown edge code yields {0, 0}.
     */
    public static int[] computeAngles(int edge, int buttonCount) {
        int step = getAngleStep(buttonCount);

        int angleFrom = 0;
        int angleTo = 0;
        if (edge == 0) {
            angleFrom = 180 - step;
            angleTo = step;
        } else if (edge == 1) {
            angleFrom = step - 90;
            angleTo = 90 - step;
        } else if (edge == 2) {
            angleFrom = 270 - step;
            angleTo = 90 + step;
        } else if (edge == 3) {
            angleFrom = 180 + step;
            angleTo = 360 - step;
        }

        return new int[]{angleFrom, angleTo};
    }

    // 返回值：1 左，2 右，0 上，3 下
    public static int getNearestEdge(Context context, int left, int top) {
        int right = FloatingWindowUtils.getScreenWidth(context) - left;
        int bottom = FloatingWindowUtils.getScreenHeight(context) - top;

        // Picks the smallest of the four distances, breaking ties in the order left, right, top,
        // bottom; on a 1080 x 1920 screen the point (100, 900) has distances 100, 980, 900 and
        // 1020, and yields 1.
        if (left <= right && left <= top && left <= bottom) {
            return 1;
        } else if (right <= left && right <= top && right <= bottom) {
            return 2;
        } else if (top <= left && top <= right && top <= bottom) {
            return 0;
        } else if (bottom <= left && bottom <= right && bottom <= top) {
            return 3;
        }

        return 1;
    }

    /**
     * Counts other than 2, 3 or 4 fall back to 15 degrees.
     */
    private static int getAngleStep(int buttonCount) {
        int step = 15;
        if (buttonCount == 4) {
            step = 15;
        } else if (buttonCount == 3) {
            step = 30;
        } else if (buttonCount == 2) {
            step = 60;
        }

        return step;
    }

    public static int getScreenWidth(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels;
    }

    public static Point getScreenLocation(View view) {
        int[] array = new int[2];
        view.getLocationOnScreen(array);

        return new Point(array[0], array[1]);
    }

    public static Point getViewCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Point center = new Point(location[0], location[1]);
        center.x += view.getMeasuredWidth() / 2;
        center.y += view.getMeasuredHeight() / 2;
        return center;
    }

    public static void disableMoveAnimation(WindowManager.LayoutParams params) {
        try {
            // ORs PRIVATE_FLAG_NO_MOVE_ANIMATION into privateFlags through reflection; the
            // constant is static, so the instance passed to its getInt is ignored.
            Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
            Field f2 = clazz.getField("privateFlags");
            Field f3 = clazz.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int privateFlags = f2.getInt(params);
            int noMoveAnimationFlag = f3.getInt(params);
            privateFlags |= noMoveAnimationFlag;
            f2.setInt(params, privateFlags);
        } catch (Exception e) {
            // 隐藏字段不可用时忽略
        }
    }

    public static void vibrate(Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Needs both the VIBRATE permission and vibrator hardware; the 100 ms pulse is also
        // cancelled explicitly 100 ms later.
        if (AndPermission.hasPermission(context, "android.permission.VIBRATE")
                && vibrator.hasVibrator()) {
            vibrator.vibrate(100);
            ThreadHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrator.cancel();
                }
            }, 100);
        }
    }

    /**
     * Returns a vertical position around mid-screen: edge 2 sits one window size above the middle,
     * edge 1 at it, edge 0 one size below, and any other code gives 0; with height 1920 and size
     * 150 these are 810, 960 and 1110.
     */
    public static int getEdgePosition(Context context, int edge) {
        final int functionWindowSize = context.getResources().getDimensionPixelSize(R.dimen
                .durec_function_float_window_size);
        if (edge == 2) {
            return getScreenHeight(context) / 2 - functionWindowSize;
        } else if (edge == 1) {
            return getScreenHeight(context) / 2;
        } else if (edge == 0) {
            return getScreenHeight(context) / 2 + functionWindowSize;
        }
        return 0;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, truncated to 28.
        return (int) (dp * scale + 0.5f);
    }
}
