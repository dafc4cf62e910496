/*
 * Drives the floating button end to end under Robolectric. Each test launches the float window
 * through RecorderLauncher, lets the main looper run its posted work and animations with settle,
 * and then looks for views among the windows the shadow window manager holds. The tests cover a
 * menu hidden without listener calls, a click that opens the menu and then the video list, a drag
 * that moves the window, and a drop on the close target. setUp and tearDown both stop every module
 * with "all", so no window carries over from one test to the next.
 */
package com.zensavan.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.floatingwindow.menu.FloatingActionMenu;
import com.zensavan.floatingwindow.menu.MenuStateListener;
import com.zensavan.floatingwindow.menu.animation.ScaleRotateMenuAnimator;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    private Application app;
    private WindowManager wm;

    /**
     * MMKV, AppContextHolder and ThreadHelper are initialised before any launcher call. Overlay
     * drawing is allowed so that launchFloatWindow can add its window, and stopApp clears windows
     * an earlier test in the same process may have left.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        ShadowSettings.setCanDrawOverlays(true);
        wm = app.getSystemService(WindowManager.class);
        RecorderLauncher.stopApp(app, "all");
    }

    @After
    public void tearDown() {
        RecorderLauncher.stopApp(app, "all");
    }

    /**
     * Searches each root view the shadow window manager has added and returns the first view with
     * this id that is shown. A view inside a hidden window therefore counts as absent, and the
     * result is null when nothing matches.
     */
    private View findInWindows(int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Advances the main looper five times by 600 ms, 3 s in all. Delayed posts and animations that
     * finish within that time have run on return, while anything delayed longer stays pending.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void menuHiddenWithoutListenerCallsTellsTheStateListenerNothing() {
        List<String> calls = new ArrayList<>();
        ScaleRotateMenuAnimator animator = new ScaleRotateMenuAnimator();
        animator.setListener(new MenuStateListener() {
            @Override public void onMenuOpening() { calls.add("opening"); }
            @Override public void onMenuOpened() { calls.add("opened"); }
            @Override public void onMenuClosing() { calls.add("closing"); }
            @Override public void onMenuClosed() { calls.add("closed"); }
        });
        View item = new View(app);
        FloatingActionMenu.MenuItemConfig config = new FloatingActionMenu.MenuItemConfig(item, 40, 40);
        config.x = 300;
        config.y = 200;

        // The final false asks for no listener calls. The assertions below expect the call list to
        // stay empty while the item still ends GONE with its scale back at 1, after hiding from
        // (300,200) toward the point (200,200).
        animator.hide(new Point(200, 200), Collections.singletonList(config), false);
        settle();

        assertTrue(calls.isEmpty());
        assertEquals(View.GONE, item.getVisibility());
        assertEquals(1f, item.getScaleX(), 0f);
    }

    @Test
    public void floatingButtonOpensMenuWhoseVideosButtonOpensTheVideoList() {
        RecorderLauncher.launchFloatWindow(app, false);
        settle();
        View center = findInWindows(R.id.durec_float_center_iconview);
        assertNotNull(center);
        assertFalse(FloatingWindowManager.getInstance(app).isMenuOpen());

        // The centre view's parent chain holds the click listener set on the content.
        View content = center;
        // Each step climbs one parent from the centre icon until a view reports a click listener;
        // performClick on that view runs the same listener a tap would.
        while (!content.hasOnClickListeners()) {
            content = (View) content.getParent();
        }
        content.performClick();
        settle();
        assertTrue(FloatingWindowManager.getInstance(app).isMenuOpen());
        View videos = findInWindows(R.id.float_window_video_button_id);
        assertNotNull(videos);
        assertNotNull(findInWindows(R.id.float_window_record_button_id));

        // Drops the activity starts recorded so far, so that getNextStartedActivity below returns
        // the one the videos button starts.
        shadowOf(app).clearNextStartedActivities();
        videos.performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quick.gamebox.MainActivity", started.getComponent().getClassName());
        assertEquals("localVideos", started.getStringExtra("key_tab"));
        // Opening the video list also closes the menu.
        assertFalse(FloatingWindowManager.getInstance(app).isMenuOpen());
    }

    @Test
    public void draggingMovesTheWindow() {
        RecorderLauncher.launchFloatWindow(app, false);
        settle();
        View center = findInWindows(R.id.durec_float_center_iconview);
        View root = center;
        // The touch stream goes straight to the DraggableWrapper so that its own drag handling
        // runs, not a child's.
        while (!(root instanceof DragFloatingWindow.DraggableWrapper)) {
            root = (View) root.getParent();
        }
        // The root view's layout params are the window's params, whose x and y are the window's
        // position on screen.
        WindowManager.LayoutParams before = (WindowManager.LayoutParams) center.getRootView().getLayoutParams();
        int x0 = before.x;
        int y0 = before.y;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The move is 300 px down from the down point at (50,50). The window's y must already have
        // grown before any settle, while the finger is still down.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 350, 0));
        WindowManager.LayoutParams during = (WindowManager.LayoutParams) center.getRootView().getLayoutParams();
        assertTrue("y " + y0 + " -> " + during.y, during.y > y0);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 350, 0));
        settle();
        // A release away from the close target leaves the button shown.
        assertNotNull(findInWindows(R.id.durec_float_center_iconview));
    }

    @Test
    public void droppingTheButtonOnTheCloseTargetQuitsTheFloatingWindow() {
        RecorderLauncher.launchFloatWindow(app, false);
        settle();
        View center = findInWindows(R.id.durec_float_center_iconview);
        View root = center;
        while (!(root instanceof DragFloatingWindow.DraggableWrapper)) {
            root = (View) root.getParent();
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) center.getRootView().getLayoutParams();
        int x0 = params.x;
        int y0 = params.y;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A first move of 100 px starts the drag, so the close target appears before its position
        // is read.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        // The close target rises while the button is dragged.
        settle();
        View target = findInWindows(R.id.durec_close_circle);
        assertNotNull(target);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // dx and dy put the window's centre on the target's centre: target left plus half its
        // width, minus half the window width, minus the window's starting x. For example, a target
        // at x 500 that is 100 wide, with a 60-wide window starting at x 0, gives 500 + 50 - 30 -
        // 0 = 520, so the finger moves to x 570.
        int dx = at[0] + target.getWidth() / 2 - params.width / 2 - x0;
        int dy = at[1] + target.getHeight() / 2 - params.height / 2 - y0;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
        settle();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
        settle();

        // Dropping there removes the button's window.
        assertNull(findInWindows(R.id.durec_float_center_iconview));
        assertTrue(RecorderLauncher.isFloatWindowNeeded());
    }
}
