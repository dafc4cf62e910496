/*
 * Runs three floating brush modes on screen: a small draggable button, a full-screen drawing
 * window with a toolbar, and a full-screen config panel. A static map holds at most one brush per
 * mode string. start and activate show the requested mode and destroy the other two. After that,
 * clicks and back presses move between modes through switchBrush, which ignores repeats within 500
 * ms. One static CanvasView is shared by the drawing and config windows and moved between them by
 * attachView. A screenshot listener, registered on activation, hides the visible controls while a
 * capture runs and restores them afterwards.
 */
package com.zensavan.brush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.floatingwindow.BaseFloatingWindow;
import com.zensavan.floatingwindow.DragFloatingWindow;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.floatingwindow.screenshot.ScreenshotManager;
import com.zensavan.util.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

public class BrushManager {
    /**
     * These strings are the keys of the brushes map and the values accepted for "brush_type" in
     * start's bundle. switchBrush and the screenshot listener look up brushes by them.
     */
    private static final String BRUSH_DRAG_TYPE = "drag";
    private static final String BRUSH_DRAWING_TYPE = "drawing";
    private static final String BRUSH_CONFIG_TYPE = "config";

    /**
     * Actions for switchBrush. HIDE keeps the closed brush's window so it can be shown again.
     * DESTROY drops the window, and for the drawing brush also the shared canvas. Any other value
     * closes nothing and only shows the target.
     */
    private static final int TYPE_HIDE_CURRENT = 1;
    private static final int TYPE_DESTROY_CURRENT = 2;

    /**
     * Wall-clock time of the last switch that was accepted; switchBrush uses it for its 500 ms
     * debounce.
     */
    private static long lastSwitchTime = 0;

    /**
     * Created lazily in activate and emptied, not nulled, by release. Callers check for both null
     * and empty before using it.
     */
    private static Map<String, Brush> brushes;
    /**
     * Stored so release can unregister brushListener and the drawing toolbar's screenshot button
     * can start a capture.
     */
    private static ScreenshotManager windowManager;

    /**
     * A null bundle, a missing key or an empty string all fall back to the drag brush. For
     * example, "brush_type" = "drawing" opens the drawing window directly.
     */
    public static void start(Context context, Bundle bundleExtra) {
        String brushType = BRUSH_DRAG_TYPE;
        if (bundleExtra != null) {
            brushType = bundleExtra.getString("brush_type");
            if (TextUtils.isEmpty(brushType)) {
                brushType = BRUSH_DRAG_TYPE;
            }
        }
        activate(context, brushType);
    }

    private static void activate(Context context, String brushType) {
        // Every brush and window below is built from the application context, not from the
        // caller's context.
        context = context.getApplicationContext();
        if (brushes == null) {
            brushes = new HashMap<>(4);
        }
        // Each brush is created only when its key is absent, so repeated activations reuse the
        // existing brushes and any windows they still hold.
        if (!brushes.containsKey(BRUSH_DRAG_TYPE)) {
            brushes.put(BRUSH_DRAG_TYPE, new DragBrush());
        }
        if (!brushes.containsKey(BRUSH_CONFIG_TYPE)) {
            brushes.put(BRUSH_CONFIG_TYPE, new ConfigBrush());
        }
        if (!brushes.containsKey(BRUSH_DRAWING_TYPE)) {
            brushes.put(BRUSH_DRAWING_TYPE, new DrawingBrush());
        }
        // Only the brush whose key equals brushType is shown, and every other one is destroyed. If
        // brushType matches no key, for example an unknown non-empty string, all three are
        // destroyed and nothing is visible.
        for (String type : brushes.keySet()) {
            Brush brush = brushes.get(type);
            if (TextUtils.equals(type, brushType)) {
                brush.show(context);
            } else {
                brush.destroy(context);
            }
        }

        // The same brushListener instance is registered on each activation; release is where it is
        // removed.
        windowManager = ScreenshotManager.getInstance(context);
        windowManager.addListener(brushListener);
    }

    /**
     * Hides all three brushes but keeps their windows and the shared canvas, so a later show
     * reuses them and keeps the strokes. Every visible flag ends up false.
     */
    public static void pause(Context context) {
        if (brushes != null && brushes.size() != 0) {
            context = context.getApplicationContext();
            if (brushes.containsKey(BRUSH_DRAG_TYPE)) {
                brushes.get(BRUSH_DRAG_TYPE).hide(context);
            }
            if (brushes.containsKey(BRUSH_CONFIG_TYPE)) {
                brushes.get(BRUSH_CONFIG_TYPE).hide(context);
            }
            if (brushes.containsKey(BRUSH_DRAWING_TYPE)) {
                brushes.get(BRUSH_DRAWING_TYPE).hide(context);
            }
        }
    }

    /**
     * Destroys every brush, which also detaches and discards the shared canvas, then empties the
     * map so the next activate builds fresh brushes. The listener is removed only when the map was
     * non-empty.
     */
    public static void release(Context context) {
        if (brushes != null && brushes.size() != 0) {
            context = context.getApplicationContext();
            if (brushes.containsKey(BRUSH_DRAG_TYPE)) {
                brushes.get(BRUSH_DRAG_TYPE).destroy(context);
            }
            if (brushes.containsKey(BRUSH_CONFIG_TYPE)) {
                brushes.get(BRUSH_CONFIG_TYPE).destroy(context);
            }
            if (brushes.containsKey(BRUSH_DRAWING_TYPE)) {
                brushes.get(BRUSH_DRAWING_TYPE).destroy(context);
            }
            brushes.clear();

            if (windowManager != null) {
                windowManager.removeListener(brushListener);
            }
        }
    }

    public static void stop(Context context) {
        BrushPreferences.getInstance(context).setBrushEnabled(false);
        // Resets the saved button position to the left edge at half the screen height, so the next
        // DragBrush starts there. For example, a screen 1920 px tall gives (0, 960).
        saveBrushPosition(0, FloatingWindowUtils.getScreenHeight(context) / 2);
        release(context);
        // The broadcast carries the new enabled state, false, under "extra_brush_enable" for any
        // local receivers.
        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void switchBrush(Context context, String closedBrush, String activatedBrush, int action) {
        // Debounce. If a switch was accepted at 1000 ms, a call at 1300 ms is dropped and one at
        // 1600 ms goes through. lastSwitchTime changes only when a call is accepted.
        if (System.currentTimeMillis() - lastSwitchTime < 500L) {
            return;
        }
        lastSwitchTime = System.currentTimeMillis();
        // The old brush is closed before the new one is shown. After release the map is empty, so
        // both lookups return null and nothing happens.
        if (action == TYPE_HIDE_CURRENT) {
            Brush brush = brushes.get(closedBrush);
            if (brush != null) {
                brush.hide(context);
            }
        } else if (action == TYPE_DESTROY_CURRENT) {
            Brush brush = brushes.get(closedBrush);
            if (brush != null) {
                brush.destroy(context);
            }
        }
        Brush activated = brushes.get(activatedBrush);
        if (activated != null) {
            activated.show(context);
        }
    }

    // Hides the brush controls while a screenshot is taken and restores them afterwards.
    private static ScreenshotManager.ScreenshotListener brushListener = new ScreenshotManager.ScreenshotListener() {
        // Records which brush was visible when the capture started, so that only that brush is
        // restored. If both report showing, the drawing brush wins because it is checked second.
        String lastActiveDrawingBrush;

        @Override
        public void onCaptureStart(Context context) {
            if (brushes == null) {
                return;
            }
            // Cleared on every capture, so a value left from an earlier capture cannot restore a
            // brush.
            lastActiveDrawingBrush = null;
            // These casts rely on activate storing exactly these classes under these keys.
            DragBrush dragBrush = (DragBrush) brushes.get(BRUSH_DRAG_TYPE);
            // The window is dismissed directly rather than through hide, so DragBrush.visible
            // stays true and the brush still counts as showing during the capture.
            if (dragBrush != null && dragBrush.window != null) {
                // isShowing only reads the visible flag, so a null context is enough here.
                if (dragBrush.isShowing(null)) {
                    lastActiveDrawingBrush = BRUSH_DRAG_TYPE;
                }
                // dismiss also cancels the idle timer. show in onCaptureEnd starts it
                // again.
                dragBrush.window.dismiss();
            }
            DrawingBrush drawingBrush = (DrawingBrush) brushes.get(BRUSH_DRAWING_TYPE);
            if (drawingBrush != null && drawingBrush.toolbar != null) {
                if (drawingBrush.isShowing(null)) {
                    lastActiveDrawingBrush = BRUSH_DRAWING_TYPE;
                }
                // Only the toolbar is hidden. The drawing window and the canvas inside it stay on
                // screen during the capture.
                drawingBrush.toolbar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onCaptureEnd(Context context) {
            if (brushes == null) {
                return;
            }
            // Restores only the brush that was recorded. A drag window that was dismissed while it
            // was not visible stays dismissed.
            if (BRUSH_DRAG_TYPE.equals(lastActiveDrawingBrush)) {
                DragBrush dragBrush = (DragBrush) brushes.get(BRUSH_DRAG_TYPE);
                if (dragBrush != null && dragBrush.window != null) {
                    dragBrush.window.show();
                }
            }
            if (BRUSH_DRAWING_TYPE.equals(lastActiveDrawingBrush)) {
                DrawingBrush drawingBrush = (DrawingBrush) brushes.get(BRUSH_DRAWING_TYPE);
                if (drawingBrush != null && drawingBrush.toolbar != null) {
                    drawingBrush.toolbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Uses AppContextHolder's context, so callers such as the drag callback can save without
     * passing a context.
     */
    private static void saveBrushPosition(int x, int y) {
        BrushPreferences.getInstance(AppContextHolder.getContext()).setPositionX(x);
        BrushPreferences.getInstance(AppContextHolder.getContext()).setPositionY(y);
    }

    /**
     * Checks drag, then drawing, then config, and records the first visible one in currentBrush.
     * It hides a visible drawing or config window but leaves the drag button on screen. If the
     * brush is disabled or nothing is showing, currentBrush keeps its previous value.
     */
    public static void showActiveBrush(Context context) {
        if (!BrushPreferences.getInstance(context).isBrushEnabled()) {
            return;
        }
        if (brushes != null && brushes.size() != 0) {
            context = context.getApplicationContext();
            Brush brush = brushes.get(BRUSH_DRAG_TYPE);
            if (brush != null && brush.isShowing(context)) {
                currentBrush = BRUSH_DRAG_TYPE;
                return;
            }
            brush = brushes.get(BRUSH_DRAWING_TYPE);
            if (brush != null && brush.isShowing(context)) {
                currentBrush = BRUSH_DRAWING_TYPE;
                brush = brushes.get(BRUSH_DRAWING_TYPE);
                if (brush != null) {
                    brush.hide(context);
                }
                return;
            }
            brush = brushes.get(BRUSH_CONFIG_TYPE);
            if (brush != null && brush.isShowing(context)) {
                currentBrush = BRUSH_CONFIG_TYPE;
                brush = brushes.get(BRUSH_CONFIG_TYPE);
                if (brush != null) {
                    brush.hide(context);
                }
            }
        }
    }

    /**
     * Shows the drawing or config brush again when currentBrush names it. A drag value does
     * nothing, because showActiveBrush leaves that button visible. Since hide kept the window and
     * the canvas, show reuses them with their strokes.
     */
    public static void restoreBrush(Context context) {
        if (!BrushPreferences.getInstance(context).isBrushEnabled()) {
            return;
        }
        if (brushes != null && brushes.size() != 0) {
            context = context.getApplicationContext();
            Brush brush;
            if (BRUSH_DRAWING_TYPE.equals(currentBrush)) {
                brush = brushes.get(BRUSH_DRAWING_TYPE);
                if (brush != null) {
                    brush.show(context);
                }
            } else if (BRUSH_CONFIG_TYPE.equals(currentBrush)) {
                brush = brushes.get(BRUSH_CONFIG_TYPE);
                if (brush != null) {
                    brush.show(context);
                }
            }
        }
    }

    /**
     * show creates its window on demand, hide keeps the window, and destroy drops it. In all three
     * implementations isShowing returns a flag set by these calls, not the window's own state, and
     * ignores its context.
     */
    interface Brush {
        void show(Context context);
        void hide(Context context);
        void destroy(Context context);
        boolean isShowing(Context context);
    }

    private static class DragBrush implements Brush {
        private DragWindow window;
        private boolean visible = false;

        @Override
        public void show(Context context) {
            // The window is built once and placed at the saved position, defaulting to (0, half
            // the screen height) as stop resets it. Later shows keep wherever the window currently
            // is.
            if (window == null) {
                window = new DragWindow(context);
                int x = BrushPreferences.getInstance(context).getPositionX(0);
                int y = BrushPreferences.getInstance(context).getPositionY(FloatingWindowUtils.getScreenHeight(context) / 2);
                window.setPosition(x, y);
            }
            window.show();
            visible = true;
        }

        /**
         * Tapping the button destroys the drag brush and opens drawing. Drag callbacks pause and
         * restart the fade timer and save the final position.
         */
        private class DragWindow extends DragFloatingWindow {
            private HideTimer hideTimer = new HideTimer();

            private DragWindow(Context context) {
                super(context);
                FrameLayout mContentView = new FrameLayout(this.context);
                mContentView.setId(R.id.brush_drag);
                mContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the constructor's context, which is the application context passed
                        // in from activate.
                        switchBrush(context, BRUSH_DRAG_TYPE, BRUSH_DRAWING_TYPE, TYPE_DESTROY_CURRENT);
                    }
                });

                mContentView.setBackgroundResource(R.drawable.durec_brush_brush_selector);
                setContentView(mContentView);

                DragListener listener = new DragListener();
                listener.init(context, this);
                listener.attach(this);
                setDragCallback(listener);
            }

            @Override
            protected int getDefaultWidth() {
                // The same dimension is used for width and height, so the button is square.
                return context.getResources().getDimensionPixelSize(R.dimen.durec_function_float_window_size);
            }

            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelSize(R.dimen.durec_function_float_window_size);
            }

            /**
             * Each show restarts the 5-second countdown. Because dismiss resets alpha and margin,
             * a window shown again starts opaque and untucked.
             */
            @Override
            public void show() {
                super.show();
                hideTimer.scheduleHide();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                hideTimer.cancelHide();
            }

            class DragListener extends DragCallbackAdapter {

                /**
                 * Dragging stops the countdown and restores full opacity and a zero edge margin,
                 * so the button is fully visible while it moves.
                 */
                @Override
                public void onDragStart() {
                    super.onDragStart();
                    hideTimer.cancelHide();
                }

                /**
                 * Restarts the countdown and saves the final position, which the next new
                 * DragWindow reads.
                 */
                @Override
                public void onDragEnd() {
                    hideTimer.scheduleHide();
                    if (DragBrush.this.window != null) {
                        saveBrushPosition(DragBrush.this.window.getX(), DragBrush.this.window.getY());
                    }
                }

                /**
                 * Closing goes through stop, which disables the brush preference, tears down every
                 * brush and broadcasts the change.
                 */
                @Override
                public void onClose() {
                    stop(DragWindow.this.context);
                }
            }

            // Fades the idle drag button and tucks it partly into the screen edge after 5 seconds.
            private class HideTimer {
                /**
                 * Bound to the main looper, so the alpha and layout changes run on the UI thread.
                 * Message 1 is the only message used.
                 */
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            if (contentView != null) {
                                contentView.setAlpha(0.7f);
                            }
                            // The button is tucked only when docked. A 150 px wide window gets a
                            // margin of -45 px, about 30% off screen. The int cast truncates
                            // toward zero, so a width of 145 gives -43.5 and then -43.
                            if (getDockPosition() != 0) {
                                float margin = -getWidth() * 0.3f;
                                setEdgeMargin((int) margin);
                                updateLayout();
                            }
                        }
                    }
                };

                void scheduleHide() {
                    // Removing the pending message first keeps at most one in the queue, so each
                    // call restarts the countdown from now.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 5000);
                }

                void cancelHide() {
                    handler.removeMessages(1);

                    // Undoes the tucked and faded state that handleMessage applies.
                    setEdgeMargin(0);
                    if (contentView != null) {
                        contentView.setAlpha(1.0f);
                    }
                }
            }
        }

        /**
         * The window is kept, so the next show reappears at the same place without reading
         * preferences.
         */
        @Override
        public void hide(Context context) {
            visible = false;
            if (window != null) {
                window.dismiss();
            }
        }

        @Override
        public void destroy(Context context) {
            visible = false;
            if (window != null) {
                window.dismiss();
            }
            window = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return visible;
        }
    }

    /**
     * Full-screen panel holding a ConfigView over the shared canvas, so width and color changes
     * can be previewed on existing strokes.
     */
    private static class ConfigBrush implements Brush {
        private ConfigWindow window;
        private boolean visible = false;

        @Override
        public void show(Context context) {
            if (window == null) {
                window = new ConfigWindow(context);
            }
            window.show();
            visible = true;
        }

        class ConfigWindow extends BaseFloatingWindow {
            private FrameLayout layout;

            public ConfigWindow(Context context) {
                super(context);
                buildLayout(context);
            }

            @Override
            protected OnBackPressListener getBackPressListener() {
                // A back press closes the panel the same way its close button does: config is
                // destroyed and drawing is shown.
                return () -> switchToDrawing();
            }

            private void switchToDrawing() {
                switchBrush(context, BRUSH_CONFIG_TYPE, BRUSH_DRAWING_TYPE, TYPE_DESTROY_CURRENT);
            }

            private void buildLayout(Context context) {
                // Guards against building the layout twice for the same window.
                if (layout != null) {
                    return;
                }

                layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_brush_config_and_preview_view, null);
                ConfigView configView = layout.findViewById(R.id.durec_brush_config_config);
                configView.setOnCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBrush(context, BRUSH_CONFIG_TYPE, BRUSH_DRAWING_TYPE, TYPE_DESTROY_CURRENT);
                    }
                });

                // Width and color changes go straight to the shared canvas. Both are ignored while
                // no canvas exists.
                configView.setConfigChangeListener(new ConfigView.OnConfigChangeListener() {
                    @Override
                    public void onWidthChanged(int width) {
                        if (canvas != null) {
                            canvas.setWidth(width);
                        }
                    }

                    @Override
                    public void onColorChanged(int color) {
                        if (canvas != null) {
                            canvas.setColor(color);
                            // picking a color leaves eraser mode
                            if (canvas.getMode() == 1) {
                                canvas.toggleEraserMode();
                            }
                        }
                    }
                });

                setContentView(layout);
            }

            @Override
            public void show() {
                // Moves the shared canvas into this layout at index 0, behind the config views,
                // then applies the stored color and width to it.
                if (canvas != null) {
                    attachView(canvas, layout);

                    canvas.setColor(BrushPreferences.getInstance(context).getColor());
                    canvas.setWidth(BrushPreferences.getInstance(context).getWidth());
                }

                super.show();
            }

            @Override
            protected int getWindowFlags() {
                // Same flags as DrawingWindow: the full-screen panel may extend over the status
                // bar area.
                return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            visible = false;
        }

        /**
         * Clears the window so the next show builds the layout again. The shared canvas is left in
         * place for the drawing brush.
         */
        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            visible = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return visible;
        }
    }

    /**
     * Exists only while a DrawingBrush has shown and not been destroyed. It has at most one parent
     * at a time: the drawing or the config layout.
     */
    private static CanvasView canvas;

    /**
     * Shared by every attachView call, so the canvas always fills its parent.
     */
    private static ViewGroup.LayoutParams matchParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    static class DrawingBrush implements Brush {
        private DrawingWindow window;
        private boolean visible = false;
        /**
         * Assigned by each new DrawingWindow's buildLayout. The screenshot listener toggles its
         * visibility without going through the window.
         */
        private View toolbar;


        @Override
        public void show(Context context) {
            if (canvas == null) {
                // Inflated with no parent so either window can adopt it through attachView. It
                // must exist before show runs, or no canvas is attached.
                canvas = (CanvasView) LayoutInflater.from(context).inflate(R.layout.durec_brush_canvas_view, null);
            }
            if (window == null) {
                window = new DrawingWindow(context);
            }
            window.show();
            visible = true;
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            visible = false;
        }

        /**
         * Besides dropping the window, this detaches and discards the shared canvas, so its
         * strokes are lost. Closing the drawing window or pressing back there ends up here.
         */
        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            visible = false;
            if (canvas != null) {
                attachView(canvas, null);
            }
            canvas = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return visible;
        }

        /**
         * Full-screen drawing surface with a toolbar for screenshot, eraser, undo, opening config,
         * and closing back to the drag button.
         */
        class DrawingWindow extends BaseFloatingWindow {
            private FrameLayout layout;
            private ImageView eraserButton;

            public DrawingWindow(Context context) {
                super(context);
                buildLayout(context);
            }

            @Override
            protected OnBackPressListener getBackPressListener() {
                // Back press, the close button and the key listener all lead to the same switch:
                // drawing is destroyed and drag is shown.
                return () -> switchToDrag();
            }

            private void switchToDrag() {
                switchBrush(context, BRUSH_DRAWING_TYPE, BRUSH_DRAG_TYPE, TYPE_DESTROY_CURRENT);
            }

            private void buildLayout(Context context) {
                if (layout != null) {
                    return;
                }

                // contentView supplies layout params for inflation, but the layout is attached
                // only through setContentView.
                layout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_brush_drawing_view, contentView, false);
                // Each new window replaces the outer brush's toolbar reference with its own
                // toolbar.
                toolbar = layout.findViewById(R.id.durec_brush_drawing_toolbar);
                toolbar.setVisibility(View.VISIBLE);
                layout.findViewById(R.id.durec_brush_drawing_screenshot).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the manager stored by activate. Nothing happens if none has been
                        // stored.
                        if (BrushManager.windowManager != null) {
                            BrushManager.windowManager.takeScreenshot();
                        }
                    }
                });
                eraserButton = layout.findViewById(R.id.durec_brush_drawing_eraser);
                eraserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canvas != null) {
                            // The mode returned after toggling picks the icon: 0 shows the normal
                            // icon and 1 the pressed eraser icon. Any other value leaves the icon
                            // unchanged.
                            int mode = canvas.toggleEraserMode();
                            if (mode == 0) {
                                eraserButton.setImageResource(R.mipmap.durec_brush_eraser_normal);
                            } else if (mode == 1) {
                                eraserButton.setImageResource(R.mipmap.durec_brush_eraser_pressed);
                            }
                        }
                    }
                });
                layout.findViewById(R.id.durec_brush_drawing_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canvas != null) {
                            canvas.undo();
                        }
                    }
                });
                layout.findViewById(R.id.durec_brush_drawing_pick).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The only switch that hides rather than destroys. The drawing window and
                        // canvas survive while config borrows the canvas. Closing config then
                        // destroys config and shows this window again, which takes the canvas
                        // back.
                        switchBrush(context, BRUSH_DRAWING_TYPE, BRUSH_CONFIG_TYPE, TYPE_HIDE_CURRENT);
                    }
                });
                layout.findViewById(R.id.durec_brush_drawing_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchBrush(context, BRUSH_DRAWING_TYPE, BRUSH_DRAG_TYPE, TYPE_DESTROY_CURRENT);
                    }
                });

                // A second route for back presses, handled like the back-press listener. It
                // returns true so the event is consumed.
                layout.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            switchBrush(context, BRUSH_DRAWING_TYPE, BRUSH_DRAG_TYPE, TYPE_DESTROY_CURRENT);
                            return true;
                        }
                        return false;
                    }
                });

                setContentView(layout);
            }

            @Override
            public void show() {
                // The canvas may still sit in the config layout, so it is re-adopted here. The
                // eraser icon is synced with the canvas mode, which the config panel's color pick
                // may have changed.
                if (canvas != null) {
                    attachView(canvas, layout);

                    canvas.setColor(BrushPreferences.getInstance(context).getColor());
                    canvas.setWidth(BrushPreferences.getInstance(context).getWidth());

                    int mode = canvas.getMode();
                    if (mode == 0) {
                        eraserButton.setImageResource(R.mipmap.durec_brush_eraser_normal);
                    } else if (mode == 1) {
                        eraserButton.setImageResource(R.mipmap.durec_brush_eraser_pressed);
                    }
                }

                super.show();
            }

            @Override
            protected int getWindowFlags() {
                return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * Written by showActiveBrush and read by restoreBrush. It is null until the first recording.
     */
    private static String currentBrush;

    /**
     * Removes the view from any current parent, then adds it at index 0 to the new parent with
     * full-size params. A null parent only detaches. Removing first matters because Android
     * rejects adding a view that already has a parent, for example when drawing's show takes the
     * canvas back from the config layout.
     */
    private static void attachView(View view, ViewGroup attachedToParent) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        if (attachedToParent == null) {
            return;
        }
        attachedToParent.addView(view, 0, matchParams);
    }
}
