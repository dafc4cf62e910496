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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        StoragePaths.reset();
    }

    static File writeFile(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private LocalVideosFragment start() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        LocalVideosFragment fragment = LocalVideosFragment.create();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void listsRecordedVideosNewestFirstWithSpace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File space = new File(Environment.getExternalStorageDirectory(), "recordSpace");
        File older = writeFile(space, "older.mp4", 2 * 1024 * 1024);
        older.setLastModified(System.currentTimeMillis() - 60_000);
        writeFile(space, "newer.mp4", 1024 * 1024);

        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);

        VideoAdapter adapter = (VideoAdapter) list.getAdapter();
        List<CardInfo> cards = adapter.getCardInfoList();
        // classify header first, then the two videos newest first
        assertEquals(0, cards.get(0).getType());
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
        assertTrue(spaceText.getText().toString(), spaceText.getText().toString().contains("GB"));
    }

    @Test
    public void withoutStoragePermissionShowsNoPermissionView() throws Exception {
        LocalVideosFragment fragment = start();
        waitFor(() -> fragment.getView().findViewById(R.id.no_permission_message) != null);
        View noPermission = fragment.getView().findViewById(R.id.no_permission_message);
        assertTrue(noPermission != null && noPermission.isShown());
    }

    @Test
    public void toolsTabHomeFragmentShowsLocalVideosPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "tab.mp4", 1024);
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        com.zensavan.HomeFragment home = new com.zensavan.HomeFragment();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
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
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        assertTrue(list.getAdapter().getItemCount() >= 2);
    }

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

        File created = writeFile(space, "second.mp4", 1024);
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.VIDEO_CREATED")
                .putExtra("key_video_path", created.getAbsolutePath()));
        waitFor(() -> videoRows(adapter) == 2);
        assertEquals(2, videoRows(adapter));

        created.delete();
        lbm.sendBroadcast(new android.content.Intent("com.pelvalix.recorder.action.DELETE_VIDEO")
                .putExtra("key_video_path", created.getAbsolutePath()));
        waitFor(() -> videoRows(adapter) == 1);
        assertEquals(1, videoRows(adapter));
    }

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
    public void publishRowNeedsARecordedVideo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Context[] publishFrom = new Context[1];
        com.zensavan.Analytics.getInstance().setCallback(new com.zensavan.StatReportCallback() {
            @Override
            public void onReportJson(String key, org.json.JSONObject json) {
            }

            @Override
            public void onReportEvent(String event) {
            }

            @Override
            public void onReportValue(String key, String value) {
            }

            @Override
            public void onPublishClick(Context context) {
                publishFrom[0] = context;
            }
        });
        LocalVideosFragment fragment = start();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        publishRow(list).performClick();
        assertEquals("发布内容只限于录屏视频，请先录屏", ShadowToast.getTextOfLatestToast());
        assertTrue(publishFrom[0] == null);

        writeFile(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "rec.mp4", 1024);
        publishRow(list).performClick();
        assertTrue(publishFrom[0] != null);
        com.zensavan.Analytics.getInstance().setCallback(null);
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
        list.layout(0, 0, 1080, 1920);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                row = i;
            }
        }
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.durec_video_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((VideoAdapter) list.getAdapter()).getBatchDeleteList().size());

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
        final int[] renamedRow = {-1};
        VideoRenameManager.renameVideo(fragment.getActivity(), info,
                (java.util.ArrayList<CardInfo>) adapter.getCardInfoList(), position -> renamedRow[0] = position);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_name_editor)).setText("after");
        dialog.findViewById(R.id.pos_btn).performClick();

        File renamed = new File(space, "after.mp4");
        assertTrue(renamed.exists());
        assertTrue(!old.exists());
        assertEquals(renamed.getPath(), info.getPath());
        assertEquals("after", info.getFileTitle());
        assertTrue(renamedRow[0] >= 0);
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
        menu.getContentView().findViewById(R.id.durec_menu_edit_layout).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        android.content.Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity.class.getName(), edit.getComponent().getClassName());
        java.util.ArrayList<com.zensavan.videoandsetting.newpicker.data.NewPickerInfo> clips = edit.getParcelableArrayListExtra("extra_paths");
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
}
