/*
 * Robolectric tests drive the media picker end to end against a fake MediaStore provider. setUp
 * seeds the provider with two PNG rows in one "Screenshots" bucket, each backed by a real 100-byte
 * file. openPicker launches the picker through its builder from a throwaway caller activity and
 * waits until the grid's adapter holds the expected number of items. The first test picks both
 * images and reads them back from the result intent. The second test presses the camera cell,
 * plays the camera by writing through the output URI, and checks that the shot joins the grid.
 * tearDown empties the static ROWS map and destroys the picker, so no rows or activity carry into
 * the next test.
 */
package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.newpicker.NewMediaPickerTest.FakeMediaProvider;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.data.ImageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {
    private Application app;
    /**
     * Set by openPicker and destroyed in tearDown; it stays null if a test fails before the picker
     * is built.
     */
    private ActivityController<MediaPickerActivity> picker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        // Both storage permissions are granted on the shadow application, so the picker's
        // permission checks pass without showing a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From here on, content resolver calls for MediaStore.AUTHORITY reach FakeMediaProvider.
        // The test feeds it through ROWS, keyed by URI path.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // The DATA column must point at real files, so they are created under the app's external
        // files directory. Each file holds 100 zero bytes, which matches the SIZE column.
        File dir = new File(app.getExternalFilesDir(null), "Screenshots");
        dir.mkdirs();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Two rows, with ids 1 and 2 and DATE_ADDED values 1001 and 1002. They share bucket "7",
        // so the picker sees a single folder.
        for (int i = 1; i <= 2; i++) {
            File image = new File(dir, "shot" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(new byte[100]);
            }
            Map<String, Object> row = new HashMap<>();
            row.put(MediaStore.MediaColumns._ID, (long) i);
            row.put(MediaStore.MediaColumns.DATA, image.getPath());
            row.put(MediaStore.Images.Media.BUCKET_ID, "7");
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Screenshots");
            row.put(MediaStore.MediaColumns.DATE_ADDED, 1000L + i);
            row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            row.put(MediaStore.MediaColumns.SIZE, 100L);
            row.put(MediaStore.MediaColumns.WIDTH, 64);
            row.put(MediaStore.MediaColumns.HEIGHT, 48);
            rows.add(row);
        }
        // ROWS is static, so it is emptied before the rows are put under the images URI's path.
        // Only image queries find data.
        FakeMediaProvider.ROWS.clear();
        FakeMediaProvider.ROWS.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), rows);
    }

    @After
    public void tearDown() {
        // Cleared before the activity is torn down, so ROWS never keeps rows into the next test.
        FakeMediaProvider.ROWS.clear();
        if (picker != null) {
            picker.pause().stop().destroy();
        }
    }

    /**
     * Returns the laid-out photo grid. count is the expected adapter size, camera cell included: 2
     * without the camera, 3 with it (the two images plus the camera cell). The builder asks for
     * images only, at most nine, with preview off.
     */
    private RecyclerView openPicker(boolean showCamera, int count) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPicker.builder().setDataType(MediaPicker.PickerDataType.IMAGE).setMaxCount(9)
                .setShowCamera(showCamera).setPreviewEnabled(false).start(caller, 7);
        // The builder starts the picker for a result. Request code 7 must come back unchanged, and
        // the captured intent carries the chosen options into the real picker activity.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup();
        RecyclerView grid = picker.get().findViewById(R.id.rv_photos);
        // the folder query runs in the background; its rows fill the grid
        for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getItemCount() < count && System.currentTimeMillis() < end; ) {
            // Each pass drains the main looper so posted results can reach the adapter, then
            // sleeps 20 ms to give the background query time. The loop stops at count or after 10
            // s, and the assert below reports any shortfall.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, grid.getAdapter().getItemCount());
        // An unmeasured RecyclerView binds no children, and findViewHolderForAdapterPosition would
        // then return null. A 1080x1920 layout leaves room for both rows.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    @Test
    public void gridOfImagesReturnsTheCheckedOnes() throws Exception {
        RecyclerView grid = openPicker(false, 2);
        MediaPickerActivity activity = picker.get();
        // The folder label shows BUCKET_DISPLAY_NAME from the seeded rows.
        assertEquals("Screenshots", ((TextView) activity.findViewById(R.id.file_dir)).getText().toString());

        TextView done = activity.findViewById(R.id.__picker_done);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // one item is not enough to finish
        assertFalse(done.isEnabled());
        // Posted work from the first click is drained, and the grid is laid out again before the
        // holder at position 1 is fetched and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(done.isEnabled());
        done.performClick();

        // Done finishes the picker with RESULT_OK. The selected ImageInfo parcelables come back
        // under KEY_SELECTED_MEDIAS, both of them PNG paths.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<ImageInfo> chosen = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra(MediaPicker.KEY_SELECTED_MEDIAS);
        assertEquals(2, chosen.size());
        assertTrue(chosen.get(0).getPath().endsWith(".png"));
    }

    @Test
    public void cameraWritesThroughAContentUriAndTheShotLeadsTheGrid() throws Exception {
        // A fake camera activity with an ACTION_IMAGE_CAPTURE filter in the default category gives
        // the picker's capture intent an activity to resolve to.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // as on a device, the public pictures folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Three items: the camera cell at position 0, followed by the two seeded images.
        RecyclerView grid = openPicker(true, 3);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent capture = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // a file:// output throws FileUriExposedException on Android 7+; the camera gets write access
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertNotEquals(0, capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The test acts as the camera and writes 100 bytes through the content URI it was handed.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(new byte[100]);
        }
        // The result carries null data, so the picker can only find the shot through the output
        // URI it chose itself.
        shadowOf(picker.get()).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Four items: the camera cell, the new shot and the two seeded images.
        assertEquals(4, grid.getAdapter().getItemCount());
        // the shot leads the grid, and its path is the file the camera wrote through the URI
        assertEquals(100, new File(((MediaPickerAdapter) grid.getAdapter()).getCurrentPhotoPaths().get(0)).length());
    }
}
