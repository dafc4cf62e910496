/*
 * Tests the media picker against the test's own media store: a ContentProvider registered under
 * the MediaStore authority answers queries from a static table of rows. setUp fills that table
 * with one video and one image whose files really exist in app storage. Each test starts the
 * picker through its builder, with a callback that records whether it ran and what list it
 * received. The test then turns the started intent into a live activity and waits until the grid
 * has loaded. Taps on item select views, toolbar buttons and the folder popup are checked against
 * the callback's result and the grid's item count.
 */
package com.zensavan.videoandsetting.newpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewMediaPickerTest {
    /** The media store of the test: rows per collection path, keyed by column. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test code share one table.
         * Keys are URI paths, so lookup ignores the authority and any query string.
         */
        public static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the requested columns, and a column missing from a row comes
            // back null. Selection, arguments and sort order are ignored, so every stored row for
            // the path is returned in insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Map<String, Object>> rows = ROWS.get(uri.getPath());
            // An unknown collection path gives an empty cursor rather than null.
            if (rows != null) {
                for (Map<String, Object> row : rows) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application app;
    private List<NewPickerInfo> result;
    private boolean called;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering under MediaStore.AUTHORITY sends content-resolver queries on MediaStore URIs
        // to FakeMediaProvider.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        File dir = new File(app.getExternalFilesDir(null), "recordSpace");
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        File image = new File(dir, "shot.png");
        // Each file gets 100 bytes, matching the SIZE the rows report, so the paths in the rows
        // point at real, non-empty files.
        for (File f : new File[]{video, image}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[100]);
            }
        }
        // The table is static, so it is emptied before this test's video and image rows are put
        // back.
        FakeMediaProvider.ROWS.clear();
        // The video row carries a duration of 3000; the image row has a null duration.
        FakeMediaProvider.ROWS.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath(), rows(row(1, video.getPath(), "video/mp4", 3000L)));
        FakeMediaProvider.ROWS.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), rows(row(2, image.getPath(), "image/png", null)));
    }

    private static List<Map<String, Object>> rows(Map<String, Object> row) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(row);
        return list;
    }

    /**
     * Builds one media row from the given values. DATE_ADDED is 1000 plus the id, so the image (id
     * 2, 1002) is newer than the video (id 1, 1001).
     */
    private static Map<String, Object> row(long id, String path, String mime, Long duration) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.SIZE, 100L);
        row.put(MediaStore.MediaColumns.TITLE, new File(path).getName());
        row.put(MediaStore.MediaColumns.DATE_ADDED, 1000L + id);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.WIDTH, 64);
        row.put(MediaStore.MediaColumns.HEIGHT, 48);
        row.put(MediaStore.MediaColumns.DURATION, duration);
        return row;
    }

    private NewMediaPickerActivity open() throws Exception {
        // Data type 2 is the mode the tests expect to list both the video and the image, with up
        // to nine picks. The callback stores its argument, so later asserts can tell a null result
        // from a list.
        new NewMediaPicker.NewMediaPickerBuilder(app).setDataType(2).setFunction(2).setMaxCount(9)
                .setMultiSelect(true).setCallback(infos -> {
                    called = true;
                    result = infos;
                }).start();
        return started(2);
    }

    /** Opens the picker that the builder started and waits until its grid lists at least minItems. */
    private NewMediaPickerActivity started(int minItems) throws Exception {
        // Consumes the intent the builder started. The grid fills after loading, so the loop idles
        // and sleeps until the adapter holds minItems items or ten seconds pass, and the method
        // returns either way.
        Intent intent = shadowOf(app).getNextStartedActivity();
        NewMediaPickerActivity activity = Robolectric.buildActivity(NewMediaPickerActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.new_media_picker_content);
        for (long end = System.currentTimeMillis() + 10000; (grid.getAdapter() == null || grid.getAdapter().getItemCount() < minItems) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void listsVideosAndImagesAndReturnsTheChosenOne() throws Exception {
        NewMediaPickerActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.new_media_picker_content);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Measuring with zero specs and then laying out at a fixed size makes the grid create its
        // view holders, so position 0 can be found.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        // An item holds either the video or the image select view, depending on its type, so
        // whichever one is present is tapped.
        View select = first.itemView.findViewById(R.id.picker_video_select) != null
                ? first.itemView.findViewById(R.id.picker_video_select)
                : first.itemView.findViewById(R.id.picker_image_select);
        select.performClick();
        activity.findViewById(R.id.new_picker_toolbar_done_btn).performClick();
        assertTrue(called);
        assertEquals(1, result.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutSelectionGivesNull() throws Exception {
        NewMediaPickerActivity activity = open();
        // Leaving without a selection still calls back, but with null instead of a list.
        activity.findViewById(R.id.new_picker_toolbar_back).performClick();
        assertTrue(called);
        assertNull(result);
    }

    @Test
    public void folderFilterAndCountLimitsShapeTheChoice() throws Exception {
        // A minimum and maximum of one, over the same two rows loaded by setUp.
        new NewMediaPicker.NewMediaPickerBuilder(app).setDataType(2).setFunction(2).setMinCount(1).setMaxCount(1)
                .setMultiSelect(true).setCallback(infos -> {
                    called = true;
                    result = infos;
                }).start();
        NewMediaPickerActivity activity = started(2);
        RecyclerView grid = activity.findViewById(R.id.new_media_picker_content);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        View done = activity.findViewById(R.id.new_picker_toolbar_done_btn);
        for (int pos = 0; pos < 2; pos++) {
            View item = grid.findViewHolderForAdapterPosition(pos).itemView;
            View select = item.findViewById(R.id.picker_video_select) != null
                    ? item.findViewById(R.id.picker_video_select) : item.findViewById(R.id.picker_image_select);
            select.performClick();
            // Idling applies the tap. The grid is laid out again so the next holder is bound
            // before it is fetched.
            shadowOf(Looper.getMainLooper()).idle();
            grid.layout(0, 0, 1080, 1920);
        }
        // the second pick is over the maximum of one
        assertTrue(done.isEnabled());

        // folders: all, all videos, then the folders found
        activity.findViewById(R.id.new_media_picker_filter_layout).performClick();
        android.widget.ListPopupWindow folders = shadowOf(app).getLatestListPopupWindow();
        assertTrue(folders.isShowing());
        assertTrue(folders.getListView().getAdapter().getCount() >= 3);
        // Entry 1 in the popup narrows the grid to the single video row.
        folders.performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());

        // Done still returns exactly one item after the folder change.
        done.performClick();
        assertTrue(called);
        assertEquals(1, result.size());
    }

    @Test
    public void imagePickerShowsImagesAsImageItems() throws Exception {
        // Data type 1 lists only images, so started waits for a single item.
        new NewMediaPicker.NewMediaPickerBuilder(app).setDataType(1).setFunction(2).setMaxCount(9)
                .setMultiSelect(true).setCallback(infos -> called = true).start();
        NewMediaPickerActivity activity = started(1);
        RecyclerView grid = activity.findViewById(R.id.new_media_picker_content);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        // the only row is the image, shown with the image item rather than the video item
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picker_image_select) != null);
    }
}
