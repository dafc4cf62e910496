/*
 * Robolectric tests for two test pages: a list whose rows toggle a stored game flag and open a
 * recording list, and that recording list, which opens a file on tap and deletes it on long press.
 * Each test builds the activity, finds a row by its title with the row helper, clicks it, and
 * checks MMKV, the latest toast or the next started intent. setUp starts the shared test server
 * and clears MMKV first, so the stored flag starts unset in each test.
 */
package com.quick.gamebox.tabfragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestPagesTest {

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
    }

    /** The row of the given title, scrolled into view. */
    private View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.test_recycleview);
        // Only positions that a laid-out RecyclerView has bound have a view holder, so each
        // position is scrolled to and the list is measured and laid out at a fixed 1080 by 1920
        // before its holder is read. A row off screen would otherwise give null. The first holder
        // whose test_title text equals the title is returned, and no match fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && title.equals(((TextView) holder.itemView.findViewById(R.id.test_title)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void testPage_adCloseTogglesGamesAndOpensInnerRecordList() {
        GameTestActivity page = Robolectric.buildActivity(GameTestActivity.class).setup().get();
        row(page, "adClose").performClick();
        // The defaults are chosen against the expected value: false here and true after the second
        // click. A missing key therefore fails each assert instead of passing by default.
        assertTrue(MMKV.defaultMMKV().getBoolean("key_game_is_open", false));
        assertEquals("开", ShellTestSupport.latestToastText());
        row(page, "adClose").performClick();
        assertFalse(MMKV.defaultMMKV().getBoolean("key_game_is_open", true));
        assertEquals("关", ShellTestSupport.latestToastText());

        row(page, "云游戏内录").performClick();
        assertEquals(GameTestInnerRecordActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void innerRecordList_tapViewsAFile_longPressDeletesIt() throws Exception {
        // The files go into the directory the recording page lists, created if absent. The finally
        // block deletes both, so the expected count of 2 holds on later runs.
        File dir = new File(GameTestInnerRecordActivity.recordDir);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File kept = new File(dir, "a.mp4");
        File removed = new File(dir, "b.mp4");
        assertTrue(kept.createNewFile() && removed.createNewFile());
        try {
            GameTestInnerRecordActivity page = Robolectric.buildActivity(GameTestInnerRecordActivity.class).setup().get();
            RecyclerView list = page.findViewById(R.id.test_recycleview);
            assertEquals(2, list.getAdapter().getItemCount());

            row(page, "a.mp4").performClick();
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(kept.getAbsolutePath(), view.getData().getPath());

            row(page, "b.mp4").performLongClick();
            // Idling the main looper runs whatever the long press posted, so the file, the adapter
            // count of 1 and the toast are checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(removed.exists());
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("长安删除成功", ShellTestSupport.latestToastText());
        } finally {
            kept.delete();
            removed.delete();
        }
    }
}
