/*
 * Exercises the screen shown after a recording ends, which presents its actions in a dialog over a
 * small video file written to app storage. Each test opens the screen through its static start
 * method, rebuilds the started intent as a live activity, and taps buttons in the latest dialog.
 * It then checks the activity that gets launched, whether the screen finishes, and the file or
 * toast affected. Work that runs off the main thread is awaited by loops that alternately idle the
 * main looper and sleep, each capped at a few seconds.
 */
package com.zensavan.scene.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.permission.DialogActivity;
import com.zensavan.scene.share.LastUseTimeStore;
import com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordResultActivityTest {

    private Application app;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        // The double-tap filter keeps the last tap of an earlier test, on a clock that starts afresh.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
        // The file must exist and be non-empty so the delete test can watch it disappear.
        video = new File(app.getFilesDir(), "20261215_120000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1024]);
        }
    }

    /** The screen a finished recording opens (RecordNotification / float window on stop). */
    private RecordResultActivity open() {
        RecordResultActivity.start(app, video.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        RecordResultActivity activity = Robolectric.buildActivity(RecordResultActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Every caller reads its buttons from ShadowDialog.getLatestDialog(), so the result dialog
        // must already be showing once the looper has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void resultScreenPlaysTheVideoAndDeletesItAfterConfirming() throws Exception {
        RecordResultActivity activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.play_btn).performClick();
        ShadowLooper.idleMainLooper();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Playing hands the video to the player and closes the result screen.
        assertTrue(activity.isFinishing());

        activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The confirmation is hosted by DialogActivity, as the screen is already closing.
        Intent host = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), host.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, host).setup();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(video.exists());
        // Counted before the confirm tap, so the loop below can wait for exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        confirm.findViewById(R.id.pos_btn).performClick();
        // The wait ends once the file is gone and the toast has appeared, or after five seconds;
        // the asserts below then show which condition was not met.
        long end = System.currentTimeMillis() + 5000;
        // the delete runs off the main thread and posts its result toast back to it
        while ((video.exists() || ShadowToast.shownToastCount() == toasts) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(video.exists());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * Registers an activity in the shadow package manager that answers ACTION_SEND for video types
     * in the default category, under the given label, so it is listed as a share target. For the
     * package com.example.beta, the component is com.example.beta/com.example.beta.Share.
     */
    private static ComponentName addShareApp(Application app, String pkg, String label) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void resultScreenSharesToTheLastUsedAppFirstAndEditsTheVideo() throws Exception {
        addShareApp(app, "com.example.alpha", "Alpha");
        ComponentName beta = addShareApp(app, "com.example.beta", "Beta");
        // Only Beta gets a last-use time, set to now, so it must sort before Alpha even though
        // Alpha was registered first.
        LastUseTimeStore.getInstance(app).setLastUseTime(beta.getClassName(), 0, System.currentTimeMillis());

        RecordResultActivity activity = open();
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.share_btn).performClick();
        Dialog share = null;
        long end = System.currentTimeMillis() + 10000;
        // The share dialog shows up some time after the tap, so the loop waits, for up to ten
        // seconds, until the latest dialog is no longer the result dialog.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (ShadowDialog.getLatestDialog() != result) {
                share = ShadowDialog.getLatestDialog();
                break;
            }
            Thread.sleep(20);
        }
        assertTrue(share != null && share.isShowing());
        RecyclerView grid = share.findViewById(R.id.durec_share_list_recycle_view);
        // A RecyclerView creates item views only during layout, so the grid is measured and laid
        // out at a fixed size before its first child is read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1000);
        TextView first = grid.getChildAt(0).findViewById(R.id.durec_share_label);
        assertEquals("Beta", first.getText().toString());

        shadowOf(app).clearNextStartedActivities();
        grid.getChildAt(0).findViewById(R.id.durec_share_item_layout).performClick();
        // Tapping the first item sends the video straight to Beta's component, with the video
        // attached as a stream extra.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(beta, sent.getComponent());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Edit opens the video in the editor once storage is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn).performClick();
        // getNextStartedActivity removes what it returns, so the loop keeps the first non-null
        // intent and stops there. If nothing starts within ten seconds, editor stays null and the
        // assertion below fails.
        end = System.currentTimeMillis() + 10000;
        Intent editor = null;
        while (editor == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            editor = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(MergeVideoAndImageActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void recreatedScreenDismissesTheOldDialogAndShowsItsOwn() {
        // Built through a controller rather than open() so that the same activity can be
        // recreated.
        RecordResultActivity.start(app, video.getPath());
        org.robolectric.android.controller.ActivityController<RecordResultActivity> controller =
                Robolectric.buildActivity(RecordResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        // a rotation destroys the screen while its dialog shows
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Recreating must dismiss the first dialog instead of leaving it on the destroyed window.
        // The new instance then shows a fresh dialog and does not finish.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(controller.get().isFinishing());
    }
}
