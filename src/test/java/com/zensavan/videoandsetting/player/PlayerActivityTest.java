/*
 * Drives the video player activity under Robolectric against a 2048-byte file in the app's
 * external files folder. Width, height and duration for that file are registered with the shadow
 * metadata retriever before any test runs. Each test builds the activity from one of three
 * intents: the intent the static start helper queues, a file-URI view intent, or an intent with no
 * path. It then spins the main looper until the controller shows or the activity finishes. The
 * playing helper waits for the controls to be wired before the share, delete and cut tests click
 * them. The controller field is shared between a test and tearDown, which shuts down whichever
 * activity the test built.
 */
package com.zensavan.videoandsetting.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application app;
    private String path;
    /**
     * Set by each test when it builds the player, so tearDown can shut it down. JUnit makes a
     * fresh instance per test, so it is null until then and stays null if a test fails earlier.
     */
    private org.robolectric.android.controller.ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The context holder, MMKV and the thread helper are static singletons, so they are set up
        // again before each test and before any activity is built.
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        File video = new File(app.getExternalFilesDir(null), "play.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The bytes are not a playable video. The width, height and duration the player reads
            // come from the shadow retriever, keyed below by this file's absolute path.
            out.write(new byte[2048]);
        }
        path = video.getAbsolutePath();
        // Metadata is matched by exact path string, so the same absolute path must reach the
        // player: 1280 by 720, 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    /**
     * Polls the condition against a 10-second wall-clock deadline, checking once before any
     * idling. Between checks it idles the main looper and sleeps 20 ms, so work posted from
     * background threads can land. On timeout it returns quietly, and the caller's following
     * assertion reports the failure.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void playsPathAndClosesWhenItsFileIsDeleted() throws Exception {
        // The static helper only records the intent on the shadow application. The test pulls that
        // intent back both to check its path extra and to build the activity from it.
        PlayerActivity.startPlayerActivity(app, path, "test");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(path, started.getStringExtra("path"));
        PlayerActivity activity = (player = Robolectric.buildActivity(PlayerActivity.class, started).setup()).get();
        DuVideoPlayer player = activity.findViewById(R.id.media_player);
        // Stopping on either outcome avoids sitting out the whole 10 seconds if the player gives
        // up. The next assertion tells which outcome happened.
        waitFor(() -> player.findViewById(R.id.local_player_controller).getVisibility() == android.view.View.VISIBLE || activity.isFinishing());
        assertFalse(activity.isFinishing());
        assertNotNull(player.findViewById(R.id.local_player_video_view));

        // A delete broadcast naming a different path must leave the player open. Only a broadcast
        // naming the playing path closes it.
        Intent other = new Intent("com.pelvalix.recorder.action.DELETE_VIDEO").putExtra("key_video_path", "/other.mp4");
        LocalBroadcastManager.getInstance(app).sendBroadcast(other);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so the
        // looper must be idled before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        Intent deleted = new Intent("com.pelvalix.recorder.action.DELETE_VIDEO").putExtra("key_video_path", path);
        LocalBroadcastManager.getInstance(app).sendBroadcast(deleted);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoIntentWithFileUriPlaysThatFile() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
        view.setClass(app, PlayerActivity.class);
        PlayerActivity activity = (player = Robolectric.buildActivity(PlayerActivity.class, view).setup()).get();
        // Twenty-five rounds of idling plus 20 ms sleeps, about half a second in all. There is no
        // positive condition to wait for, because success here is the activity not finishing.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingPathClosesPlayer() throws Exception {
        // The intent carries neither a path extra nor data, and the player is expected to close
        // itself.
        PlayerActivity activity = (player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup()).get();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    private PlayerActivity playing() throws Exception {
        // Unlike the first three tests, this helper grants storage read and write before building
        // the activity.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayerActivity.startPlayerActivity(app, path, "test");
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerActivity activity = player.get();
        DuVideoPlayer view = activity.findViewById(R.id.media_player);
        // The controls are wired once the video's details are read off the main thread.
        waitFor(() -> view.findViewById(R.id.local_player_controller).getVisibility() == android.view.View.VISIBLE
                && view.findViewById(R.id.media_controller_cut).hasOnClickListeners());
        return activity;
    }

    @Test
    public void shareShowsTheAppsAndDeleteRemovesTheFileAndCloses() throws Exception {
        PlayerActivity activity = playing();
        // Taken before the click, so the wait can tell a newly shown dialog from whatever dialog
        // was latest before.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.media_controller_share).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(share.findViewById(R.id.durec_share_list_recycle_view));
        // Cancelling the share sheet and idling lets the delete confirmation become the latest
        // dialog before its button is looked up.
        share.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.media_controller_delete).performClick();
        // The toast count is read before confirming, so the wait below needs a new toast rather
        // than an earlier one.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        // the result toast is the delete's last step
        waitFor(() -> !new File(path).exists() && activity.isFinishing()
                && org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        assertFalse(new File(path).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cutOpensTheEditorWithTheVideo() throws Exception {
        PlayerActivity activity = playing();
        // Cleared so the peek below can only see an intent started by the cut click.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.media_controller_cut).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives a parcelable list under extra_paths, and its first clip must be the
        // file being played.
        java.util.ArrayList<com.zensavan.videoandsetting.newpicker.data.NewPickerInfo> clips = edit.getParcelableArrayListExtra("extra_paths");
        assertEquals(path, clips.get(0).getPath());
        assertTrue(activity.isFinishing());
    }

    @org.junit.After
    public void tearDown() {
        if (player != null) {
            // Pause, stop and destroy run in lifecycle order, so the activity's teardown callbacks
            // happen before the next test starts.
            player.pause().stop().destroy();
        }
    }
}
