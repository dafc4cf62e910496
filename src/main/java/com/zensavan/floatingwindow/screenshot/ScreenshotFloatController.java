/*
 * Keeps one draggable screenshot button floating over other apps and connects it to
 * ScreenshotManager. enableScreenshot and disableScreenshot save the enabled flag, create or
 * destroy the button, and send the new state as a local broadcast. All state is static: the single
 * float view, a suspended flag set by pauseFloatView, the manager reference, and one listener that
 * calls GlobalFloatWindowManager.dismiss(32) as a capture starts and show(32) as it ends. The
 * button's position is saved after each drag and reapplied when the view is rebuilt. A tap calls
 * takeScreenshot, and after five idle seconds the button dims and, when docked, slides partly past
 * the screen edge.
 */
package com.zensavan.floatingwindow.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.floatingwindow.DragFloatingWindow;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.util.AppContextHolder;

public class ScreenshotFloatController {
    private static ScreenshotFloatView floatView;
    /**
     * True only between pauseFloatView and the next showFloatView, or until destroyFloatView
     * clears it.
     */
    private static boolean suspended;
    /**
     * Set by showFloatView and nulled by destroyFloatView; while it is null, a tap on the button
     * does nothing.
     */
    private static ScreenshotManager screenshotManager;
    /**
     * Fallback for showFloatView when the saved coordinates are negative; when it is used, it is
     * also written back to settings.
     */
    private static Point lastPosition;
    /**
     * A single shared instance, so removeListener takes out the same object that addListener put
     * in; the manager keeps listeners in a HashSet, so repeated adds leave one entry.
     */
    private static ScreenshotManager.ScreenshotListener listener = new ScreenshotManager.ScreenshotListener() {
        @Override
        public void onCaptureStart(Context context) {
            GlobalFloatWindowManager.dismiss(32);
        }

        @Override
        public void onCaptureEnd(Context context) {
            GlobalFloatWindowManager.show(context, 32, null);
        }
    };

    /**
     * 开启截屏功能。
     *
     * @param context 上下文。
     */
    public static void enableScreenshot(Context context) {
        // 设置截屏功能为启用状态
        ScreenshotSettings.getInstance(context).setEnabled(true);

        // 显示截屏浮窗
        showFloatView(context);

        // 发送本地广播，通知截屏功能状态已更新
        Intent enable = new Intent("action_screenshot_enable_change");
        enable.putExtra("extra_screenshot_enable", true);
        // LocalBroadcastManager delivers only to receivers registered through it inside this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(enable);
    }

    /**
     * 关闭截屏功能。
     *
     * @param context 上下文。
     */
    public static void disableScreenshot(Context context) {
        // 禁用截屏设置
        ScreenshotSettings.getInstance(context).setEnabled(false);

        // 清除保存的位置信息
        savePosition(-1, -1);

        // 销毁截屏浮窗
        destroyFloatView(context);

        // 发送本地广播，通知截屏功能状态已更新
        Intent enable = new Intent("action_screenshot_enable_change");
        enable.putExtra("extra_screenshot_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(enable);
    }

    /**
     * 显示截屏浮窗。
     *
     * @param context 上下文。
     */
    public static void showFloatView(Context context) {
        // The view is kept in a static field, so it is built from the application context rather
        // than the caller's.
        context = context.getApplicationContext();

        // 如果浮窗未初始化，则加载保存的位置信息并创建浮窗
        if (floatView == null) {
            // Each coordinate is -1 when it has never been saved or has been cleared by
            // disableScreenshot.
            Pair<Integer, Integer> pair = loadSavedPosition();
            floatView = new ScreenshotFloatView(context);

            // 如果有保存的位置信息，则设置浮窗位置
            if (pair.first >= 0 && pair.second >= 0) {
                // Both coordinates must be non-negative; for example (120, -1) counts as unsaved
                // and falls through to lastPosition.
                floatView.setPosition(pair.first, pair.second);
            } else if (lastPosition != null) {
                floatView.setPosition(lastPosition.x, lastPosition.y);
                // The fallback is persisted, so the next rebuild reads it from settings.
                savePosition(lastPosition.x, lastPosition.y);
            }
        }

        // 显示浮窗
        floatView.show();

        // 如果之前是挂起状态，则清除挂起状态
        if (suspended) {
            // pauseFloatView leaves the listener registered, so resuming returns before
            // registering it again.
            suspended = false;
            return;
        }

        // 初始化截屏管理器
        screenshotManager = ScreenshotManager.getInstance(context);
        // Also runs on the first show and after a destroy, which is when the manager reference is
        // null.
        screenshotManager.addListener(listener);
    }

    /**
     * 暂停截屏浮窗显示。
     *
     * @param context 上下文。
     */
    public static void pauseFloatView(Context context) {
        // 隐藏浮窗并设置为挂起状态
        if (floatView != null) {
            // The view and the manager are kept, so showFloatView can bring back the same button;
            // the overridden dismiss also cancels the auto-hide and restores alpha and margin.
            floatView.dismiss();
            suspended = true;
        }
    }

    /**
     * 销毁截屏浮窗。
     *
     * @param context 上下文。
     */
    public static void destroyFloatView(Context context) {
        // 清除挂起状态并销毁浮窗
        suspended = false;
        if (floatView != null) {
            floatView.dismiss();
            // Nulling the view makes the next showFloatView build a new one from the saved
            // position.
            floatView = null;
        }

        // 移除截屏监听器并释放截屏管理器
        if (screenshotManager != null) {
            screenshotManager.removeListener(listener);
            // With no manager, clicks are ignored until showFloatView fetches it and registers the
            // listener again.
            screenshotManager = null;
        }
    }

    /**
     * 保存浮窗位置信息。
     *
     * @param x 浮窗的横坐标。
     * @param y 浮窗的纵坐标。
     */
    private static void savePosition(int x, int y) {

        // Writing -1 for both axes, as disableScreenshot does, makes showFloatView treat the
        // position as unsaved.
        ScreenshotSettings.getInstance(AppContextHolder.getAppContext()).setPositionX(x);
        ScreenshotSettings.getInstance(AppContextHolder.getAppContext()).setPositionY(y);
    }

    /**
     * 加载保存的浮窗位置信息。
     *
     * @return 包含浮窗横坐标和纵坐标的 Pair 对象。
     */
    private static Pair<Integer, Integer> loadSavedPosition() {

        return new Pair<Integer, Integer>(
                ScreenshotSettings.getInstance(AppContextHolder.getAppContext()).getPositionX(),
                ScreenshotSettings.getInstance(AppContextHolder.getAppContext()).getPositionY()
        );
    }

    /**
     * A square button (width and height come from the same dimension) whose FrameLayout content
     * takes clicks, with drag events handled by DragHandler and idle dimming by AutoHideTimer.
     */
    private static class ScreenshotFloatView extends DragFloatingWindow {
        private FrameLayout container;
        private AutoHideTimer autoHideTimer;

        /**
         * Reads the outer static screenshotManager when the tap happens, so a tap works only after
         * showFloatView has set it.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (screenshotManager != null) {
                    // takeScreenshot returns 5 when there is no screenshot directory and 0 once
                    // the projection request has started.
                    int result = screenshotManager.takeScreenshot();

                    if (result == 5) { //Screenshot save fail
                    }
                }
            }
        };

        public ScreenshotFloatView(Context context) {
            super(context);

            autoHideTimer = new AutoHideTimer();

            container = new FrameLayout(this.context);
            container.setId(R.id.screenshot_draggable_view);
            container.setOnClickListener(clickListener);
            container.setBackgroundResource(R.drawable.durec_float_window_screenshot_selector);
            setContentView(container);

            // DragHandler restarts the hide timer and saves the position when a drag ends, and
            // turns the feature off on close.
            DragHandler dragHandler = new DragHandler();
            dragHandler.init(context, this);
            dragHandler.attach(this);
            setDragCallback(dragHandler);
        }

        @Override
        public void show() {
            super.show();

            // Each show restarts the five-second countdown to dimming.
            autoHideTimer.scheduleAutoHide();
        }

        @Override
        public void dismiss() {
            super.dismiss();

            // Cancels any pending hide and resets alpha and margin, so the next show starts fully
            // visible.
            autoHideTimer.restoreView();
        }

        @Override
        protected int getDefaultWidth() {
            Resources resources = context.getResources();
            return resources.getDimensionPixelSize(R.dimen.durec_function_float_window_size);
        }

        @Override
        protected int getDefaultHeight() {
            Resources resources = context.getResources();
            return resources.getDimensionPixelSize(R.dimen.durec_function_float_window_size);
        }

        @Override
        public int getEdgeMargin() {
            return FloatingWindowUtils.getEdgePosition(context, 2);
        }

        private class DragHandler extends DragFloatingWindow.DragCallbackAdapter {
            @Override
            public void onDragStart() {
                super.onDragStart();

                // Cancels the pending hide and resets alpha and margin, so the button is fully on
                // screen while it is dragged.
                autoHideTimer.restoreView();
            }

            @Override
            public void onDragEnd() {
                // The view may already be null here, for example after onClose ran
                // disableScreenshot.
                if (floatView != null) {
                    savePosition(floatView.getX(), floatView.getY());
                    autoHideTimer.scheduleAutoHide();
                }
            }

            @Override
            public void onClose() {
                // Closing turns off the whole feature: the flag, the saved position, the view and
                // the listener.
                disableScreenshot(ScreenshotFloatView.this.context);
            }
        }

        /**
         * Dims the window and pushes it partly past the edge after 5 seconds without interaction.
         */
        private class AutoHideTimer {
            /**
             * Posts to the main looper, so the view changes run on the UI thread; message 1 is the
             * only one used.
             */
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (contentView != null) {
                            // Dims to 70% opacity; restoreView sets it back to 1.0.
                            contentView.setAlpha(0.7f);
                        }

                        // The window is pushed past the edge only when getDockPosition() is
                        // non-zero. For a width of 100 px the margin becomes -30, hiding 30 px.
                        if (getDockPosition() != 0) {
                            float margin = -0.3f * getWidth();
                            setEdgeMargin((int) margin);
                            updateLayout();
                        }
                    }
                }
            };

            void scheduleAutoHide() {
                // Removing first keeps at most one pending hide, so each call moves the deadline
                // to 5000 ms from now.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            void restoreView() {
                handler.removeMessages(1);
                // A margin of 0 undoes the negative margin set by the handler; the next layout
                // update applies it.
                setEdgeMargin(0);

                if (contentView != null) {
                    contentView.setAlpha(1.0f);
                }
            }
        }
    }
}
