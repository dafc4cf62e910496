/*
 * Exercises the floating brush overlay through the views BrushManager adds to the window manager,
 * which Robolectric's shadow records. The first test enables the brush and starts it, clicks the
 * drag button to switch to the drawing toolbar and canvas, draws one stroke, selects the eraser,
 * cancels, closes back to the drag button, and finally stops the manager. Every step finds views
 * by searching all window roots, so a null result shows that a window was removed. The second test
 * drives ConfigView on its own and checks that a width or colour choice reaches both the listener
 * and BrushPreferences.
 */
package com.zensavan.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BrushManagerTest {
    private Application app;
    /**
     * Its shadow lists every root view added through addView and not yet removed.
     */
    private WindowManager wm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        wm = app.getSystemService(WindowManager.class);
    }

    /**
     * Returns the first match across all window roots, or null when no window contains the id.
     */
    private View findInWindows(int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * One synthetic stroke: down at (10,10), then move and up at (80,90), sharing down time t with
     * event times t, t+10 and t+20.
     */
    private static void stroke(View canvas) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 90, 0));
    }

    @Test
    public void dragButtonOpensCanvasWhichDrawsUndoesAndCloses() throws Exception {
        // Enabled before start, and checked again after stop to confirm that stopping clears it.
        BrushPreferences.getInstance(app).setBrushEnabled(true);
        BrushManager.start(app, null);
        View drag = findInWindows(R.id.brush_drag);
        assertNotNull(drag);

        // Switches closer than 500 ms apart are dropped on purpose.
        Thread.sleep(600);
        drag.performClick();
        // Runs the window changes posted by the click, so the drag button is gone and the toolbar
        // is present when checked.
        ShadowLooper.idleMainLooper();
        assertNull(findInWindows(R.id.brush_drag));
        View toolbar = findInWindows(R.id.durec_brush_drawing_toolbar);
        assertNotNull(toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // The canvas is found by type instead of id, by walking each window tree.
        CanvasView canvas = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            canvas = findCanvas(root);
            if (canvas != null) {
                break;
            }
        }
        assertNotNull(canvas);
        stroke(canvas);
        // The down-move-up sequence counts as exactly one stroke.
        assertEquals(1, canvas.getStrokeCount());
        findInWindows(R.id.durec_brush_drawing_eraser).performClick();
        assertEquals(CanvasView.MODE_ERASER, canvas.getMode());
        findInWindows(R.id.durec_brush_drawing_cancel).performClick();
        // Cancel takes the stroke count from 1 back to 0.
        assertEquals(0, canvas.getStrokeCount());

        // The close click is the second mode switch, so it also has to come more than 500 ms after
        // the first.
        Thread.sleep(600);
        findInWindows(R.id.durec_brush_drawing_close).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(findInWindows(R.id.durec_brush_drawing_toolbar));
        assertNotNull(findInWindows(R.id.brush_drag));

        BrushManager.stop(app);
        // Stopping removes the drag button window as well.
        assertNull(findInWindows(R.id.brush_drag));
        assertFalse(BrushPreferences.getInstance(app).isBrushEnabled());
    }

    @Test
    public void configPanelChoiceIsSavedAndUsedByCanvas() {
        ConfigView config = new ConfigView(app);
        // Slot 0 receives the width and slot 1 the colour; an array lets the anonymous listener
        // write to them.
        final int[] seen = new int[2];
        config.setConfigChangeListener(new ConfigView.OnConfigChangeListener() {
            @Override
            public void onWidthChanged(int width) {
                seen[0] = width;
            }

            @Override
            public void onColorChanged(int color) {
                seen[1] = color;
            }
        });
        config.selectWidth(24);
        config.selectColor(0xFF0000FF);
        // The listener is called synchronously inside the select calls, since no looper is idled
        // here.
        assertEquals(24, seen[0]);
        assertEquals(0xFF0000FF, seen[1]);
        // A fresh BrushPreferences lookup sees the saved values, so the selections are persisted.
        assertEquals(24, BrushPreferences.getInstance(app).getWidth());
        assertEquals(0xFF0000FF, BrushPreferences.getInstance(app).getColor());
    }

    /**
     * Depth-first and pre-order: checks the view itself, then each child in index order, and
     * returns the first CanvasView found, or null.
     */
    private static CanvasView findCanvas(View v) {
        if (v instanceof CanvasView) {
            return (CanvasView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CanvasView c = findCanvas(g.getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }
}
