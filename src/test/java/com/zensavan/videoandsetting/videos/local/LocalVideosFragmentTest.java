/*
 * Covers the local videos page under Robolectric: loading recordings from recordSpace on emulated
 * external storage, the no-permission view, and reactions to local broadcasts for grant, create,
 * delete, update and save-location change. It also covers row menus (edit, rename, share, delete),
 * batch delete, repair of a broken recording, the classify filter, the publish row and migration
 * from the old video database. Each test writes zero-filled files, hosts the fragment in a bare
 * FragmentActivity through start, and uses waitFor until background loading fills the adapter.
 * Card types are compared as numbers: 0 is the classify header, 1 a video row, 5 the repair card
 * and 6 the publish row. setUp and tearDown reset static state so one test cannot reach into the
 * next one's folders.
 */
package com.zensavan.videoandsetting.videos.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {
    private Application app;
    /**
     * Each host activity a test builds is kept here, so tearDown can take every one through pause,
     * stop and destroy.
     */
    private final java.util.List<ActivityController<FragmentActivity>> hosts = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        // the double-tap filter keeps the last tap's time across tests, while the clock starts over
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the global state and the per-directory state are set to mounted, so either form of
        // the mounted check sees storage as available.
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        // Cached storage paths are dropped so recordSpace resolves under this test's external
        // directory.
        StoragePaths.reset();
        // the page's event reports stay on this machine (nothing listens on port 9)
        if (System.getProperty("gamebox.report.url") == null) {
            System.setProperty("gamebox.report.url", "http://127.0.0.1:9/adtrack");
        }
        // the databases are opened in this test's folders, not in an earlier test's
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.videoandsetting.provider.sqlite.MediaPersistence.class, "sDBHelper", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.videoandsetting.provider.recovery.RecoveryDBHelper.class, "sDBHelper", null);
    }

    @org.junit.After
    public void tearDown() {
        // the pages stop listening for the video broadcasts
        for (ActivityController<FragmentActivity> host : hosts) {
            host.pause().stop().destroy();
        }
        // preference writes still queued land before this test's folders go
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.app.QueuedWork.class, "waitToFinish");
        // Reset again after the test, so taps made here cannot filter out the first tap of the
        // next test.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
        // the tools tab starts the recorder's folder watchers: they must not outlive this test's folders
        if (org.robolectric.util.ReflectionHelpers.getStaticField(com.zensavan.media.DirectoryWatcher.class, "instance") != null) {
            com.zensavan.media.DirectoryWatcher.stopAll();
        }
    }

    /**
     * Creates any missing folders, writes size zero bytes, and returns the file so a test can
     * later change its time or delete it.
     */
    static File writeFile(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /**
     * Unlike the player test's helper, this one idles before each check. It gives up after 200
     * rounds of 20 ms sleeps, about 4 seconds plus the work done. On timeout it returns without
     * error, and the caller's own assertion reports the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Adds the fragment to a fresh FragmentActivity's content view with commitNow, so getView is
     * ready when this returns. The host is recorded for tearDown.
     */
    private LocalVideosFragment start() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        hosts.add(c);
        LocalVideosFragment fragment = LocalVideosFragment.create();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void listsRecordedVideosNewestFirstWithSpace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        File older = writeFile(space, "older.mp4", 2 * 1024 * 1024);
        // This file is made one minute older than the other. Newest-first order must put newer.mp4
        // ahead of it, even though newer.mp4 is written second.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        writeFile(space, "newer.mp4", 1024 * 1024);

        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // At least three items are needed: the header and two videos. Other card types may sit
        // between them, so the first video is searched for rather than assumed to be at position
        // 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);

        VideoAdapter adapter = (VideoAdapter) list.getAdapter();
        List<CardInfo> cards = adapter.getCardInfoList();
        // classify header first, then the two videos newest first
        assertEquals(0, cards.get(0).getType());
        // first stays -1 when no video card exists, which the assertion below rejects.
        int first = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getType() == 1) {
                first = i;
                break;
            }
        }
        assertTrue(first > 0);
        assertEquals("newer.mp4", new File(((VideoInfo) cards.get(first).getData()).getPath()).getName());
        assertEquals("older.mp4", new File(((VideoInfo) cards.get(first + 1).getData()).getPath()).getName());
        TextView spaceText = fragment.getView().findViewById(R.id.durec_local_space);
        // Only the unit is checked, since the free space shown depends on the emulated disk.
        assertTrue(spaceText.getText().toString(), spaceText.getText().toString().contains("GB"));
    }

    @Test
    public void withoutStoragePermissionShowsNoPermissionView() throws Exception {
        // No storage permission is granted in this test, so the fragment shows its no-permission
        // message instead of the list.
        LocalVideosFragment fragment = start();
        waitFor(() -> fragment.getView().findViewById(R.id.no_permission_message) != null);
        View noPermission = fragment.getView().findViewById(R.id.no_permission_message);
        assertTrue(noPermission != null && noPermission.isShown());
    }

    @Test
    public void storageGrantBroadcastLoadsTheList() throws Exception {
        writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "granted.mp4", 1024);
        LocalVideosFragment fragment = start();
        waitFor(() -> fragment.getView().findViewById(R.id.no_permission_message) != null);
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // Before the grant there is either no adapter yet or one with no video rows, and both
        // count as zero.
        assertEquals(0, list.getAdapter() == null ? 0 : videoRows((VideoAdapter) list.getAdapter()));

        // Permission is granted first, and then the grant broadcast is sent. The fragment must
        // load the list on that broadcast without being rebuilt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new android.content.Intent("action_storage_permission_granted").putExtra("type", "guide_dialog"));
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        assertEquals(1, videoRows((VideoAdapter) list.getAdapter()));
    }

    @Test
    public void grantBroadcastAfterTheLoadListsEachVideoOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "once.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);

        View loading = fragment.getView().findViewById(R.id.durec_local_video_loading_view);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new android.content.Intent("action_storage_permission_granted").putExtra("type", "guide_dialog"));
        // The loading view being hidden marks the end of the reload before the rows are counted.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(1, videoRows((VideoAdapter) list.getAdapter()));
    }

    @Test
    public void toolsTabHomeFragmentShowsLocalVideosPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "tab.mp4", 1024);
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        hosts.add(c);
        com.zensavan.HomeFragment home = new com.zensavan.HomeFragment();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // The tab is marked visible and the looper idled before its child fragments are searched
        // for the local videos page.
        home.setUserVisibleHint(true);
        shadowOf(Looper.getMainLooper()).idle();
        LocalVideosFragment local = null;
        for (androidx.fragment.app.Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof LocalVideosFragment) {
                local = (LocalVideosFragment) f;
            }
        }
        assertTrue(local != null && local.getView() != null);
        RecyclerView list = local.getView().findViewById(R.id.durec_local_video_recycle_view);
        // At least two items are needed: the header and the single video written above.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        assertTrue(list.getAdapter().getItemCount() >= 2);
    }

    /**
     * Counts only type-1 cards, so the header, repair and publish cards are not counted.
     */
    private static int videoRows(VideoAdapter adapter) {
        int n = 0;
        for (CardInfo card : adapter.getCardInfoList()) {
            if (card.getType() == 1) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void createdAndDeletedBroadcastsAddAndRemoveRows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        writeFile(space, "first.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        VideoAdapter adapter = (VideoAdapter) list.getAdapter();

        // The new file is written before the broadcast that names its path, so the fragment can
        // read it when it is told about it.
        File created = writeFile(space, "second.mp4", 1024);
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.VIDEO_CREATED")
                .putExtra("key_video_path", created.getAbsolutePath()));
        waitFor(() -> videoRows(adapter) == 2);
        assertEquals(2, videoRows(adapter));

        // The file is removed first, and then the delete broadcast names the path. The matching
        // row must go, leaving one.
        created.delete();
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.DELETE_VIDEO")
                .putExtra("key_video_path", created.getAbsolutePath()));
        waitFor(() -> videoRows(adapter) == 1);
        assertEquals(1, videoRows(adapter));
    }

    /**
     * Measures the list and lays it out on a 1080 by 1920 area so view holders exist. It then
     * returns the item view of the first type-6 card, or null if there is none.
     */
    private static View publishRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 6) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    @Test
    public void publishRowNeedsARecordedVideoThenChecksTheLogin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the login page's report goes to 127.0.0.1; the address stays local for an upload still pending after the test
        servers.AdTrackServer reports = new servers.AdTrackServer().start(0);
        // start(0) asks for any free port, and the server's URL then replaces the report address
        // for the rest of this test.
        System.setProperty("gamebox.report.url", reports.getUrl());
        try {
            // The login flag starts false, as for a logged-out user.
            MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", false);
            LocalVideosFragment fragment = start();
            RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
            shadowOf(app).clearNextStartedActivities();
            publishRow(list).performClick();
            // With no recording on disk, the tap shows this toast and starts no activity.
            assertEquals("发布内容只限于录屏视频，请先录屏", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(app).getNextStartedActivity() == null);

            // No broadcast or reload follows this write. The second tap only passes the recording
            // check if that check looks at the folder when the row is tapped.
            writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "rec.mp4", 1024);
            publishRow(list).performClick();
            android.content.Intent login = shadowOf(app).getNextStartedActivity();
            assertEquals(com.quick.gamebox.mine.LoginThirdActivity.class.getName(), login.getComponent().getClassName());
            assertEquals("publish", login.getStringExtra("LOGIN_JUMP_FROM"));

            // With the login flag true, the same tap skips the login page and opens video
            // selection.
            MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
            publishRow(list).performClick();
            assertEquals(com.quick.gamebox.publish.SelectVideoActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restoring the flag and stopping the server happen even when an assertion above
            // fails.
            MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", false);
            reports.stop();
        }
    }

    @Test
    public void batchDeleteRemovesSelectedFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        File doomed = writeFile(space, "doomed.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        list.measure(0, 0);
        // A layout pass is needed before findViewHolderForAdapterPosition can return holders.
        list.layout(0, 0, 1080, 1920);
        // row ends as the last type-1 position, which is the only one here since there is a single
        // video.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                row = i;
            }
        }
        // A long press on the video container starts batch selection with this video selected.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.durec_video_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((VideoAdapter) list.getAdapter()).getBatchDeleteList().size());

        // deleteVideo is called directly and shows a confirmation dialog, whose positive button
        // carries out the delete.
        fragment.deleteVideo();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.pos_btn).performClick();
        // the result toast is the delete's last step: nothing is left running after the test
        waitFor(() -> !doomed.exists() && videoRows((VideoAdapter) list.getAdapter()) == 0
                && ShadowToast.shownToastCount() > toasts);
        assertTrue(!doomed.exists());
        assertEquals("deleted file leaves no row", 0, videoRows((VideoAdapter) list.getAdapter()));
    }

    @Test
    public void renameFromRowMenuRenamesFileAndRow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        File old = writeFile(space, "before.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        VideoAdapter adapter = (VideoAdapter) list.getAdapter();
        VideoInfo info = null;
        for (CardInfo card : adapter.getCardInfoList()) {
            if (card.getType() == 1) {
                info = (VideoInfo) card.getData();
            }
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 1) {
                row = i;
            }
        }
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.durec_video_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.durec_menu_rename_layout).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_name_editor)).setText("after");
        dialog.findViewById(R.id.pos_btn).performClick();

        File renamed = new File(space, "after.mp4");
        assertTrue(renamed.exists());
        assertTrue(!old.exists());
        // The adapter's own VideoInfo is changed in place, so the reference taken before the
        // rename sees the new path and title.
        assertEquals(renamed.getPath(), info.getPath());
        assertEquals("after", info.getFileTitle());
        // the row shows the new title
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh layout pass rebinds the row so its new text can be read.
        list.layout(0, 0, 1080, 1920);
        // textOf collects every TextView in the row, so the check does not depend on which view
        // holds the title.
        assertTrue(textOf(list.findViewHolderForAdapterPosition(row).itemView).contains("after"));
    }

    @Test
    public void rowMenuEditsAndDeletes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        File video = writeFile(space, "menu.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                row = i;
            }
        }
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.durec_video_menu).performClick();
        android.widget.PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());

        // edit: the editor opens with the video
        shadowOf(app).clearNextStartedActivities();
        // The popup reference is kept and used for delete later, without reopening the menu.
        menu.getContentView().findViewById(R.id.durec_menu_edit_layout).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        android.content.Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity.class.getName(), edit.getComponent().getClassName());
        java.util.ArrayList<com.zensavan.videoandsetting.newpicker.data.NewPickerInfo> clips = edit.getParcelableArrayListExtra("extra_paths");
        // The editor gets the video as the first clip of extra_paths, as in the player's cut test.
        assertEquals(video.getAbsolutePath(), clips.get(0).getPath());

        // delete: confirmed, the file and its row are gone
        menu.getContentView().findViewById(R.id.durec_menu_delete_layout).performClick();
        int toasts = ShadowToast.shownToastCount();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(() -> !video.exists() && videoRows((VideoAdapter) list.getAdapter()) == 0
                && ShadowToast.shownToastCount() > toasts);
        assertTrue(!video.exists());
        assertEquals(0, videoRows((VideoAdapter) list.getAdapter()));
    }

    @Test
    public void rowMenuShareSendsTheVideoToTheChosenApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.SendActivity";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.share";
        target.nonLocalizedLabel = "Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_SEND)
                .addCategory(android.content.Intent.CATEGORY_DEFAULT).setType("video/*"), target);
        File video = writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "shared.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                row = i;
            }
        }
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The clock is moved on by a second so the menu tap is not dropped as a repeat of an
        // earlier tap.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.durec_video_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.durec_menu_share_layout).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(share != before && share.isShowing());
        RecyclerView apps = share.findViewById(R.id.durec_share_list_recycle_view);
        apps.measure(0, 0);
        // The dialog's list is laid out by hand so its first view holder exists for the click.
        apps.layout(0, 0, 1080, 800);
        assertEquals(1, apps.getAdapter().getItemCount());

        shadowOf(app).clearNextStartedActivities();
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.durec_share_item_layout).performClick();
        android.content.Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.share.SendActivity", sent.getComponent().getClassName());
        // Only the file name is required to appear in the string form of the stream extra.
        assertTrue(String.valueOf(sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).contains(video.getName()));
        // Choosing an app must also dismiss the share sheet.
        assertTrue(!share.isShowing());
    }

    @Test
    public void repairCardRepairsTheBrokenRecordingIntoARow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file named rec_vi_2.mp4 in recordSpace/.recording is expected to appear as a repair
        // card, not as a video row. The shadow extractor reports one AVC 720 by 1280 track with 16
        // bytes of sample data for its path.
        File broken = writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace/.recording"), "rec_vi_2.mp4", 8192);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(broken.getAbsolutePath()),
                android.media.MediaFormat.createVideoFormat("video/avc", 720, 1280), new byte[16]);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && repairRow(list) >= 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The toast count is taken first, so the wait below needs the repair's own toast.
        int toasts = ShadowToast.shownToastCount();
        list.findViewHolderForAdapterPosition(repairRow(list)).itemView.findViewById(R.id.repair_video_btn).performClick();
        // the repaired copy becomes a row, the broken recording and its card are gone
        waitFor(() -> ShadowToast.shownToastCount() > toasts && videoRows((VideoAdapter) list.getAdapter()) == 1
                && repairRow(list) < 0);
        // The toast uses a custom view, so its text is read from the message view inside it.
        assertEquals(app.getString(R.string.durec_video_repair_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());
        assertTrue(!broken.exists());
        for (CardInfo card : ((VideoAdapter) list.getAdapter()).getCardInfoList()) {
            if (card.getType() == 1) {
                File repaired = new File(((VideoInfo) card.getData()).getPath());
                // The repaired copy is placed in a folder named Repaired and given a Repaired_
                // prefix, and it must exist after the broken file is removed.
                assertEquals("Repaired", repaired.getParentFile().getName());
                assertTrue(repaired.getName(), repaired.getName().startsWith("Repaired_") && repaired.exists());
            }
        }
    }

    /**
     * Joins the text of every TextView in the view tree, one per line, so a check can search a
     * whole row.
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(textOf(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Returns the position of the first type-5 card, or -1 when none is left.
     */
    private static int repairRow(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 5) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void classifyFilterShowsOnlyEditedVideos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        writeFile(space, "recorded.mp4", 1024);
        // This file goes in the VideoEditSpace subfolder of recordSpace. It is the only row
        // expected to remain once the edited class is chosen.
        File edited = writeFile(new File(space, "VideoEditSpace"), "cut_edited.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Position 0 is the header card, and its folder selector opens the list of classes.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.durec_list_select_dir).performClick();
        android.widget.ListPopupWindow classes = shadowOf(app).getLatestListPopupWindow();
        assertTrue(classes.isShowing());
        // rows: all, recorded, edited
        assertEquals(3, classes.getListView().getAdapter().getCount());
        // Index 2 is the edited class, and idling lets the refiltered list reach the adapter.
        classes.performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        VideoAdapter adapter = (VideoAdapter) list.getAdapter();
        assertEquals(1, videoRows(adapter));
        for (CardInfo card : adapter.getCardInfoList()) {
            if (card.getType() == 1) {
                assertEquals(edited.getPath(), ((VideoInfo) card.getData()).getPath());
            }
        }
    }

    @Test
    public void listLoadMigratesTheOldVideoDatabase() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "old.mp4", 1024);
        // an install whose list was filled before, with its rows still in the version 5 video.db
        com.zensavan.config.DurecConfig.getInstance(app).setIlc(true);
        com.zensavan.config.DurecConfig.getInstance(app).setRlc(false);
        // The old database is built by hand at the app's path for video.db, with the old table
        // layout and one row for the file above. It is then given user version 5.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("video.db"), null);
        old.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, createTime INTEGER, duration INTEGER,"
                + " watermark INTEGER, adSetId INTEGER, adId TEXT, adName TEXT, adDesc TEXT, businessAttribute INTEGER, submittedPromoteUrl INTEGER)");
        old.execSQL("INSERT INTO video (path, createTime, duration, watermark, adSetId, adId, adName, adDesc, businessAttribute, submittedPromoteUrl)"
                + " VALUES (?, 1000, 7000, 1, 0, '', 'old ad', '', 0, 1)", new Object[]{video.getAbsolutePath()});
        old.setVersion(5);
        old.close();

        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // The wait covers both the row and the record under the current store, so the assertions
        // do not race the migration.
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1
                && com.zensavan.videoandsetting.provider.sqlite.MediaPersistence.select(video.getAbsolutePath()) != null);
        com.zensavan.videoandsetting.provider.entity.MediaEntity moved =
                com.zensavan.videoandsetting.provider.sqlite.MediaPersistence.select(video.getAbsolutePath());
        // The duration of 7000, the watermark flag of 1 and the ad name must all come across
        // unchanged.
        assertEquals(7000L, moved.getDurationMs());
        assertTrue(moved.isWatermark());
        assertEquals("old ad", moved.getAdName());
        assertTrue(com.zensavan.config.DurecConfig.getInstance(app).isRlc());
    }

    @Test
    public void updateAndSaveLocationBroadcastsRefreshTheRowAndTheSpace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "promo.mp4", 1024);
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && videoRows((VideoAdapter) list.getAdapter()) == 1);
        VideoInfo info = null;
        for (CardInfo card : ((VideoAdapter) list.getAdapter()).getCardInfoList()) {
            if (card.getType() == 1) {
                info = (VideoInfo) card.getData();
            }
        }
        // A final copy of info, so the method reference below can poll it.
        final VideoInfo row = info;
        assertTrue(!row.isSubmittedPromoteUrl());
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app);
        // The update broadcast carries the path and the promote flag. The held VideoInfo must pick
        // up the flag in place.
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.ACTION_UPDATE_VIDEO")
                .putExtra("key_video_path", video.getAbsolutePath()).putExtra("key_video_submitted_promote_url", true));
        waitFor(row::isSubmittedPromoteUrl);
        assertTrue(row.isSubmittedPromoteUrl());

        TextView space = fragment.getView().findViewById(R.id.durec_local_space);
        // The label is cleared, so the GB check proves the save-location broadcast rewrote it.
        space.setText("");
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(space.getText().toString(), space.getText().toString().contains("GB"));
    }
}
