/*
 * Hosts RecoderSettingsFragment in HostActivity and checks that choices made on its rows are
 * stored and shown in the row summaries. Resolution, orientation and countdown rows open a choice
 * dialog; the float switch toggles at once. Each check measures and lays out the list and the
 * dialog's options before reading children, since none exist until then. tearDown puts the changed
 * orientation, countdown and float flag back to their defaults, because MMKV keeps them from one
 * test to the next.
 */
package com.zensavan.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import androidx.core.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoderSettingsFragmentTest {

    /** Stands in for the recorder home's pager, which shows the settings page. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Package-private so tests read it right after setup.
         */
        RecoderSettingsFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so AppCompat starts with an AppCompat theme.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // A generated id gives the fragment transaction a container to add into.
            root.setId(View.generateViewId());
            setContentView(root);
            fragment = RecoderSettingsFragment.newInstance();
            // commitNow makes the fragment's view exist by the time setup returns, which tests
            // rely on when they call getView.
            getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
        }
    }

    @Before
    public void setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Initialised before any activity is built, like MMKV and the context holder above.
        ThreadHelper.init();
    }

    /**
     * Returns null when no row matches, so callers can assert on it.
     */
    private static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.setting_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void pickingAResolutionStoresItAndShowsItInTheRow() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        RecyclerView list = activity.fragment.getView().findViewById(R.id.recycleview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        String title = activity.getString(R.string.durec_setting_resolution);
        View row = rowWithTitle(list, title);
        assertNotNull(row);
        row.performClick();
        // Runs the posted work that shows the resolution dialog.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView options = findRecycler(dialog.getWindow().getDecorView());
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 2000);
        // Read before the tap so the option at index 1 can be matched to a size.
        List<Pair<Integer, Integer>> resolutions = MediaRecordParams.getResolutionList();
        options.getChildAt(1).performClick();
        // The dialog applies a choice 250 ms after the tap.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        Pair<Integer, Integer> stored = MediaRecordParams.getInstance(activity).getStoredResolution();
        Pair<Integer, Integer> chosen = resolutions.get(1);
        // The stored pair is ordered larger side first whatever the option's order: a choice of
        // 1280 by 720 is stored as (1280, 720).
        assertEquals(Math.max(chosen.first, chosen.second), (int) stored.first);
        assertEquals(Math.min(chosen.first, chosen.second), (int) stored.second);
        // Laid out again so the rows rebind and show the new summary.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        TextView summary = rowWithTitle(list, title).findViewById(R.id.setting_item_summary);
        // The summary is the smaller side plus "p", so 1280 by 720 reads "720p".
        assertEquals(Math.min(chosen.first, chosen.second) + "p", summary.getText().toString());
    }

    /**
     * Depth-first, returning the first RecyclerView met, or null.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Taps the option at index in the open choice dialog and lets the choice apply. */
    private static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView options = findRecycler(dialog.getWindow().getDecorView());
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 2000);
        options.getChildAt(index).performClick();
        // 300 ms of looper time leaves 50 ms to spare over the dialog's 250 ms delay before
        // applying.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Lays the list out first, so the row exists and shows text rebound after a change. A missing
     * row ends in a NullPointerException here.
     */
    private static String summaryOf(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return ((TextView) rowWithTitle(list, title).findViewById(R.id.setting_item_summary)).getText().toString();
    }

    @Test
    public void locationRowDoesNotShowAResolutionWordWhenNoStorageIsMounted() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        RecyclerView list = activity.fragment.getView().findViewById(R.id.recycleview);
        assertNotEquals(activity.getString(R.string.durec_video_resolution_standard),
                summaryOf(list, activity.getString(R.string.durec_setting_video_location)));
    }

    @After
    public void tearDown() {
        // The settings are kept in MMKV across tests: put back their defaults.
        MediaRecordParams params = MediaRecordParams.getInstance(RuntimeEnvironment.getApplication());
        // 100 and 3 are the values the orientation test starts from; that test changes them to 102
        // and 5.
        params.setOrientationMode(100);
        params.setCountdown(3);
        DurecConfig.getInstance(RuntimeEnvironment.getApplication()).setSfwwrEnabled(true);
    }

    @Test
    public void orientationCountdownAndFloatSwitchAreStoredAndShown() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        RecyclerView list = activity.fragment.getView().findViewById(R.id.recycleview);
        MediaRecordParams params = MediaRecordParams.getInstance(activity);

        String orientation = activity.getString(R.string.durec_video_orientation);
        // Called only for its layout, so the row exists before it is clicked.
        summaryOf(list, orientation);
        rowWithTitle(list, orientation).performClick();
        choose(1);
        // Option 1 stores mode 102 and the row shows the landscape string.
        assertEquals(102, params.getOrientationMode());
        assertEquals(activity.getString(R.string.landscape), summaryOf(list, orientation));

        String countdown = activity.getString(R.string.durec_setting_countdown);
        summaryOf(list, countdown);
        rowWithTitle(list, countdown).performClick();
        choose(2);
        // Option 2 stores 5 and the summary adds "s".
        assertEquals(5, params.getCountdown());
        assertEquals("5s", summaryOf(list, countdown));

        // The switch hides the float button while recording; the stored flag is its inverse.
        String hideFloat = activity.getString(R.string.durec_setting_record_float_switch);
        summaryOf(list, hideFloat);
        assertTrue(DurecConfig.getInstance(activity).isSfwwrEnabled());
        rowWithTitle(list, hideFloat).performClick();
        // The switch opens no dialog; idling runs any work it posted before the flag is read.
        ShadowLooper.idleMainLooper();
        assertFalse(DurecConfig.getInstance(activity).isSfwwrEnabled());
    }
}
