/*
 * Hosts a view in an overlay window that is added to, moved within and removed from the
 * WindowManager. The constructor builds the window parameters by calling the protected hooks for
 * type, size, flags, format, gravity and origin. A subclass tunes the window by overriding those
 * hooks, but they run inside the base constructor, before any subclass field is set. Content sits
 * in a FrameLayout container that stays the attached view and can route the back key to a
 * listener. show clamps the origin, applies the cutout inset, then adds or updates the window,
 * with the showing flag choosing between the two.
 */
package com.zensavan.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zensavan.RecordService;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;

public abstract class BaseFloatingWindow {
    protected final Context context;
    private final WindowManager windowManager;
    protected ViewGroup contentView;
    protected WindowManager.LayoutParams layoutParams;
    /**
     * True when a cutout inset is known; set once in the constructor and read only by snapToEdge.
     */
    private boolean edgeSnapEnabled = false;
    private int safeInset = 0;

    private int edgeMargin = 0;// 距离屏幕边缘距离
    /**
     * Whether the container is currently added to the WindowManager; set before addView and
     * cleared before removal.
     */
    @Deprecated
    private boolean showing = false;


    public BaseFloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();
        contentView = new KeyEventFrameLayout(this.context);

        // From P on, the inset comes from stored config and snapping turns on only for a nonzero
        // value; older releases ask DisplayUtils for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            safeInset = DurecConfig.getInstance(this.context).getOns();
            edgeSnapEnabled = safeInset != 0;
        } else {
            edgeSnapEnabled =
                    DisplayUtils.isSafeInsetAvailable(this.context);
            safeInset = DisplayUtils.getSafeInset(this.context);
        }

    }

    protected WindowManager.LayoutParams createLayoutParams() {
        int type = getWindowType();
        int width = getDefaultWidth();
        int height = getDefaultHeight();
        int flag = getWindowFlags();
        int pixelFormat = getWindowFormat();
        int gravity = getWindowGravity();
        int x = getDefaultX();
        int y = getDefaultY();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height);

        params.format = pixelFormat;
        params.windowAnimations = 0;

        params.type = type;
        params.flags = flag;
        params.format = pixelFormat;
        params.gravity = gravity;
        params.windowAnimations = 0;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        // Lets the window extend into the display cutout on the short edges, which is why
        // snapToEdge keeps it clear of the inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        RecorderLog.logInfo("FloatingWindow", "Window Type:" + type);
        RecorderLog.logInfo("FloatingWindow", "Width:" + width);
        RecorderLog.logInfo("FloatingWindow", "Height:" + height);
        return params;
    }


    public interface OnBackPressListener {
        void onBackPressed();
    }

    /**
     * Root container of every window: it is the view handed to WindowManager, while setContentView
     * only swaps its child.
     */
    private class KeyEventFrameLayout extends FrameLayout {
        public KeyEventFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only the key-up of BACK is consumed, and only when a listener exists; key-down and
            // all other keys go to normal dispatch. With the default FLAG_NOT_FOCUSABLE the window
            // gets no key input, so a subclass needs other flags for this to fire.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    OnBackPressListener onBackPressListener = getBackPressListener();
                    if (onBackPressListener != null) {
                        onBackPressListener.onBackPressed();
                        return true;
                    }
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    protected int getWindowType() {
        return AppPermissionChecker.getInstance().getOverlayType(context);
    }

    protected OnBackPressListener getBackPressListener() {
        return null;
    }

    /**
     * Touches outside the window pass to the windows behind it, and the window takes no key focus.
     */
    protected int getWindowFlags() {
        return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    protected int getDefaultWidth() {
        return 200;
    }

    protected int getDefaultHeight() {
        return 200;
    }

    protected void onShow() {

    }

    protected void onDismiss() {

    }

    protected int getWindowFormat() {
        return PixelFormat.RGBA_8888;
    }

    protected int getWindowGravity() {
        return Gravity.LEFT | Gravity.TOP;
    }

    protected int getDefaultX() {
        return 0;
    }

    protected int getDefaultY() {
        return 0;
    }

    public int getWidth() {
        return layoutParams.width;
    }

    public int getHeight() {
        return layoutParams.height;
    }

    public int getX() {
        return layoutParams.x;
    }

    public int getY() {
        return layoutParams.y;
    }

    /**
     * Adds half the measured size to the origin; before the first layout the measured size is
     * zero, so this returns the origin itself.
     */
    public Point getCenter() {
        Point center = new Point(layoutParams.x, layoutParams.y);
        center.x += contentView.getMeasuredWidth() / 2;
        center.y += contentView.getMeasuredHeight() / 2;
        return center;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    /**
     * Clamps each coordinate into [edgeMargin, screen - edgeMargin - size]; on a 1080 px wide
     * screen with margin 10 and width 200, x = -50 becomes 10 and x = 1000 becomes 870. Only the
     * parameters change, so show or refresh must follow to move the window.
     */
    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.x = Math.min(DeviceInfo.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, x));
        layoutParams.y = Math.min(DeviceInfo.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, y));
    }

    /**
     * Upright, it keeps y at least safeInset; at 90 or 270 degrees it keeps x at least safeInset;
     * at 180 degrees it leaves the position alone. It only edits the parameters.
     */
    public void snapToEdge() {
        if (!edgeSnapEnabled) {
            return;
        }

        int rotation =
                RecordService.getInstance(context).getRotation();

        if (rotation == Surface.ROTATION_0) {
            layoutParams.y = Math.max(layoutParams.y, safeInset);
        } else if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            layoutParams.x = Math.max(layoutParams.x, safeInset);
        }

    }

    /**
     * 是否允许移出有效区域
     *
     * @param margin 距离屏幕边缘距离，小于 0 时允许移出屏幕
     */
    public void setEdgeMargin(int margin) {
        // A negative margin widens the clamp range past the screen and adds FLAG_LAYOUT_NO_LIMITS
        // so the system allows it; the flag reaches the window on the next show or refresh.
        edgeMargin = margin;
        if (margin < 0) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setHeight(int height) {
        layoutParams.height = height;
    }

    public void setGravity(int g) {
        layoutParams.gravity = g;
    }

    public int getEdgeMargin() {
        return edgeMargin;
    }

    public int getEdgeInset() {
        return edgeMargin;
    }

    public int getMaxX() {
        return FloatingWindowUtils.getScreenWidth(context) - edgeMargin;
    }

    public int getMaxY() {
        return FloatingWindowUtils.getScreenHeight(context) - edgeMargin;
    }

    public int getEdgeOffset() {
        return edgeMargin;
    }

    /**
     * Replaces any previous child; the container stays attached, so this also works while the
     * window is showing.
     */
    public void setContentView(View contentView) {
        this.contentView.removeAllViews();
        this.contentView.addView(contentView);
    }

    public void show() {
        // Clamping runs before snapToEdge, so the cutout inset wins over the margin when both
        // apply.
        layoutParams.x = Math.min(DeviceInfo.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, layoutParams.x));
        layoutParams.y = Math.min(DeviceInfo.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, layoutParams.y));


        snapToEdge();

        // An attached window is only relaid out; update errors are logged and leave showing true.
        if (showing) {
            try {
                windowManager.updateViewLayout(contentView, layoutParams);
            } catch (Exception e) {
                RecorderLog.logError("FloatingWindow", "window update position failed: " +
                        e.getMessage());
            }
        } else {
            // The empty check guards only the first add, so content must be set before the first
            // show.
            if (contentView.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call " +
                        "setContentView(View v)");
            }
            try {
                // showing is set before addView and rolled back on failure, when
                // FloatingWindowTracker is also reset; onShow runs only after a successful add.
                showing = true;
                windowManager.addView(contentView, layoutParams);
                onShow();
            } catch (Exception e) {
                showing = false;
                RecorderLog.logInfo("FloatingWindow",
                        "window add failed: " + e.getMessage());
                FloatingWindowTracker.reset();
            }
        }
        RecorderLog.logInfo("FloatingWindow",
                "show():" + showing);
    }

    /**
     * Reapplies the cutout inset and pushes the current parameters without clamping; does nothing
     * when the window is not attached.
     */
    public void refresh() {
        if (showing) {
            try {
                snapToEdge();
                windowManager.updateViewLayout(contentView, layoutParams);
            } catch (Exception e) {
                RecorderLog.logWarning("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void dismiss() {
        if (showing) {
            // Cleared before removal, so a failed removal still leaves the window marked hidden
            // and skips onDismiss; removeViewImmediate detaches synchronously.
            showing = false;
            try {
                windowManager.removeViewImmediate(contentView);
                onDismiss();
            } catch (Exception e) {
                RecorderLog.logWarning("FloatingWindow",
                        "removeView error: " + e.getMessage());
            }
        }


        RecorderLog.logInfo("FloatingWindow",
                "dismiss(): " + showing);
    }

    @Deprecated
    public boolean isShowing() {
        return showing;
    }
}
