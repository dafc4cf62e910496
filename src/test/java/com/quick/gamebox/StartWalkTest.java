package com.quick.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The way in from the launcher on a 360 by 740 dp phone, by touch: the privacy dialog's agree, each bottom
 * tab, the mine tab's sign-in, and on the next start the launch card's close. Each touched control must be shown, not 0 px, on the screen and the first
 * view to take a touch at its centre; each page's controls and texts must be laid out on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartWalkTest {
    @Rule
    public OpenedActivities opened = new OpenedActivities();

    @Test
    public void fromTheLauncherEachTabIsReachedByTouch() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        SplashActivity splash = opened.track(Robolectric.buildActivity(SplashActivity.class)).setup().get();
        MainActivity main = opened.track(Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity())).setup().visible().get();
        ShellTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog privacy = ShadowDialog.getLatestDialog();
        tap(privacy.findViewById(R.id.guide_agree));
        assertTrue("the privacy dialog closes on agree", !privacy.isShowing());

        LinearLayout tabs = main.findViewById(R.id.layout_bottom_navigation);
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.view_pager);
        ShellTestSupport.server().setOpenGame(true);
        try {
            SplashManager.getInstance().requestOpenGame();
            assertTrue(ShellTestSupport.waitFor(() -> tabs.getChildCount() == 5));
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tap(tabs.getChildAt(i));
                assertEquals("tab " + i + " is shown", i, pager.getCurrentItem());
                ShellTestSupport.waitFor(() -> false);
                assertLaidOut(pager);
            }
            // on the mine tab, the way to sign in
            tap(main.findViewById(R.id.get_vip_text));
            assertEquals(com.quick.gamebox.mine.LoginThirdActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // the next start shows the launch card over the main screen
            SplashActivity again = opened.track(Robolectric.buildActivity(SplashActivity.class)).setup().get();
            Intent next = shadowOf(again).getNextStartedActivity();
            assertEquals(LaunchAdActivity.class.getName(), next.getComponent().getClassName());
            Activity card = opened.track(Robolectric.buildActivity(LaunchAdActivity.class, next)).setup().visible().get();
            tap(card.findViewById(com.zensavan.R.id.closeImg));
            assertTrue("the launch card closes", card.isFinishing());
        } finally {
            ShellTestSupport.server().setOpenGame(false);
        }
    }

    /** Taps the view as a finger does, at its centre, after checking that a finger can reach it there. */
    private static void tap(View view) {
        assertLaidOut(view);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        assertSame(name(view) + " is covered at its centre", view, touched(root, x, y));
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that takes a touch at x, y: the topmost clickable one, as ViewGroup hands a touch down. */
    private static View touched(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1]
                || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = touched(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return view.isClickable() ? view : null;
    }

    /**
     * Each shown control and text under view is not 0 px and lies on the screen; in a list or scroll view,
     * the rows on the screen are checked and may run past its edge; a pager's other pages lie beside it.
     */
    private static void assertLaidOut(View view) {
        assertLaidOut(view, false);
    }

    private static void assertLaidOut(View view, boolean scrolled) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        boolean beside = at[0] >= root.getWidth() || at[0] + view.getWidth() <= 0;
        boolean away = beside || at[1] >= root.getHeight() || at[1] + view.getHeight() <= 0;
        if ((view.getParent() instanceof androidx.viewpager.widget.ViewPager && beside) || (scrolled && away)) {
            return;
        }
        boolean text = view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0;
        if (view.isClickable() || text) {
            assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name(view) + " is off the screen at " + at[0] + "," + at[1], scrolled
                    || (at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth()
                            && at[1] + view.getHeight() <= root.getHeight()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                assertLaidOut(group.getChildAt(i), scrolled || scrolls(view));
            }
        }
    }

    private static boolean scrolls(View view) {
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
                || view instanceof androidx.recyclerview.widget.RecyclerView
                || view instanceof androidx.core.widget.NestedScrollView;
    }

    private static String name(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        return view.getClass().getSimpleName() + " " + id;
    }
}
