/*
 * Opens MergeVideoAndImageActivity with NewPickerInfo extras, as the picker would, waits for its
 * clips to appear in the thumbnail strip, and checks what the screen shows. The helpers write
 * small files under the app's external files dir and register metadata with
 * ShadowMediaMetadataRetriever, so clip sizes and lengths come from that metadata rather than from
 * real decoding. The preview test builds a playable MP4 with the repair test helpers and registers
 * an extractor track plus pass-through codecs. It then follows the save from the full-screen
 * preview to the result page. tearDown clears the codec and extractor registrations so they do not
 * carry over into other tests.
 */
package com.zensavan.videoandsetting.videos.merge.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.pelvalix.recorder.media.mp4repair.Mp4RepairerTest;
import com.zensavan.R;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.videoandsetting.videos.LpVideoEditResultActivity;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.videos.merge.MergeVideoAndImageActivity;
import com.zensavan.videoandsetting.videos.merge.MergeVideoAndImagePreviewActivity;
import com.zensavan.videoandsetting.view.VideoEditProgressView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The editor screen as MergeVideoAndImageActivity.start opens it: the picked clips, the tabs for
 * the selected clip's type, broken clips, and the full-screen preview.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls the condition for up to 20 s, idling the main looper and sleeping 20 ms between tries
     * so background loading can post its results; on timeout it returns without failing and idles
     * once more, leaving the test's own asserts to report what is missing.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes 1 KB of zeros; the registered metadata supplies 1280x720, rotation 0 and 5000 ms for
     * this path.
     */
    private NewPickerInfo video(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        NewPickerInfo info = new NewPickerInfo();
        info.setPath(path);
        info.setMimeType("video/mp4");
        return info;
    }

    /**
     * A side of 0 still writes a 40x30 PNG, but the info carries the 0, which is how the broken
     * image is made.
     */
    private NewPickerInfo image(String name, int w, int h) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w == 0 ? 40 : w, h == 0 ? 30 : h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NewPickerInfo info = new NewPickerInfo();
        info.setPath(file.getAbsolutePath());
        info.setMimeType("image/png");
        info.setWidth(w);
        info.setHeight(h);
        return info;
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private MergeVideoAndImageActivity open(NewPickerInfo... infos) {
        Intent intent = new Intent(app, MergeVideoAndImageActivity.class);
        intent.putParcelableArrayListExtra(MergeVideoAndImageActivity.EXTRA_PATHS, new ArrayList<>(Arrays.asList(infos)));
        return Robolectric.buildActivity(MergeVideoAndImageActivity.class, intent).setup().get();
    }

    /**
     * Reads only attached child views, so titles of tabs scrolled out of view are not included.
     */
    private static List<String> tabTitles(RecyclerView tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.merge_function_name)).getText().toString());
        }
        return titles;
    }

    private List<String> strings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) {
            list.add(app.getString(id));
        }
        return list;
    }

    /**
     * Clicks the thumbnail, then idles so the tab list is rebuilt before it is read.
     */
    private static void selectClip(RecyclerView strip, int position) {
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.merge_media_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void open_tabsFollowTheSelectedClipType_andABrokenClipIsToasted() throws Exception {
        // An image whose size is unknown (no sides, no metadata) is broken and dropped.
        MergeVideoAndImageActivity activity = open(video("edit_a.mp4"), image("edit_b.png", 40, 30), image("edit_broken.png", 0, 0));
        RecyclerView strip = activity.findViewById(R.id.merge_recycle_view);
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() >= 3);
        assertFalse(activity.isFinishing());
        assertEquals(3, strip.getAdapter().getItemCount()); // two clips and the add button
        List<String> toasts = new ArrayList<>();
        // Toasts here use a custom view, so the text is read from its durec_toast_msg field.
        for (Toast toast : shadowOf(app).getShownToasts()) {
            toasts.add(((TextView) toast.getView().findViewById(R.id.durec_toast_msg)).getText().toString());
        }
        assertTrue(toasts.toString(), toasts.contains(app.getString(R.string.durec_merge_at_least_one_file_broken)));

        RecyclerView tabs = activity.findViewById(R.id.merge_function_recycle_view);
        // A video clip shows trim, speed and music; an image clip shows duration, crop and music.
        selectClip(strip, 0);
        assertEquals(strings(R.string.durec_common_trim, R.string.durec_edit_speed, R.string.durec_add_music), tabTitles(tabs));
        selectClip(strip, 1);
        assertEquals(strings(R.string.durec_common_duration, R.string.durec_common_crop, R.string.durec_add_music), tabTitles(tabs));
    }

    @Test
    public void open_noClipLeft_offersRestartAndNoThanksCloses() throws Exception {
        // The only clip is broken, so nothing is left to edit.
        MergeVideoAndImageActivity activity = open(image("edit_broken2.png", 0, 0));
        // The prompt is shown after loading, so the test waits until it is on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.durec_deleted_all_prompt),
                ((TextView) dialog.findViewById(R.id.emoji_message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The negative button closes the screen instead of restarting.
        dialog.findViewById(R.id.neg_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = RecordControllerStartTest.SurfaceInputCodec.class)
    public void fullScreenPreview_opensInTheCanvasOrientation_andSavesToTheResultPage() throws Exception {
        // a real MP4 (10 frames of 320x240), made and served as the media tests do
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        // Mounts external storage and resets StoragePaths, so paths are worked out again against
        // the mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        StoragePaths.reset();
        File dir = app.getExternalFilesDir(null);
        File broken = new File(dir, "preview_broken.mp4");
        // Writes a broken recording, then repairs it into preview.mp4; a null error means the clip
        // was written.
        Mp4RepairerTest.writeBrokenRecording(broken, true, new ArrayList<Integer>());
        File clip = new File(dir, "preview.mp4");
        assertEquals(null, Mp4RepairerTest.repairFile(broken, clip).error);
        String path = clip.getAbsolutePath();
        // Registers a 320x240 AVC track of 25 fps and 1 s for the extractor at the clip's path.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The decoder and encoder copy each input buffer straight to the output, so the save can
        // run without real coding.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        NewPickerInfo info = new NewPickerInfo();
        info.setPath(path);
        info.setMimeType("video/mp4");

        MergeVideoAndImageActivity activity = open(info);
        RecyclerView strip = activity.findViewById(R.id.merge_recycle_view);
        // At least 2 items: the clip plus the add button.
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() >= 2);
        activity.findViewById(R.id.merge_media_controller_full_screen).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MergeVideoAndImagePreviewActivity.class.getName(), started.getComponent().getClassName());
        MergeVideoAndImagePreviewActivity preview = Robolectric.buildActivity(MergeVideoAndImagePreviewActivity.class, started).setup().get();
        assertFalse(preview.isFinishing());
        // The 320x240 clip decides a wider canvas, so the preview turns landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());

        preview.findViewById(R.id.media_controller_save).performClick();
        Intent[] result = new Intent[1];
        // Saving runs in the background, so the test waits until the result page is started.
        waitFor(() -> (result[0] = shadowOf(preview).getNextStartedActivity()) != null);
        assertEquals(LpVideoEditResultActivity.class.getName(), result[0].getComponent().getClassName());
        String out = result[0].getStringExtra(LpVideoEditResultActivity.EXTRA_PATH);
        // The output is named by two digit groups of 8 and 6, then "_edited.mp4", under
        // VideoEditSpace, and must not be empty.
        assertTrue(out, out.matches(".*/VideoEditSpace/\\d{8}_\\d{6}_edited\\.mp4") && new File(out).length() > 0);
        assertTrue(preview.isFinishing());
    }

    @After
    public void tearDown() {
        // Clears what the preview test registered.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void crop_confirmedOnTheDecidingImage_reDecidesTheCanvas() throws Exception {
        MergeVideoAndImageActivity activity = open(image("edit_crop.png", 1000, 800));
        RecyclerView strip = activity.findViewById(R.id.merge_recycle_view);
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() >= 2);
        selectClip(strip, 0);
        RecyclerView tabs = activity.findViewById(R.id.merge_function_recycle_view);
        // For an image clip the second tab is crop, by the order shown in the first test.
        tabs.getChildAt(1).performClick(); // crop
        shadowOf(Looper.getMainLooper()).idle();
        // A 9:16 ratio is taller than wide, unlike the 1000x800 source.
        activity.findViewById(R.id.durec_crop_ratio_9_16_btn).performClick();
        activity.findViewById(R.id.merge_crop_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.merge_media_controller_full_screen).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        MergeVideoAndImagePreviewActivity preview = Robolectric.buildActivity(MergeVideoAndImagePreviewActivity.class, started).setup().get();
        // The 1000x800 image alone would give a landscape canvas; cropped to 9:16 it is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());
    }

    @Test
    public void saveProgress_theRingLabelFollowsTheProgress() throws Exception {
        MergeVideoAndImageActivity activity = open(image("edit_progress.png", 40, 30));
        VideoEditProgressView progress = activity.findViewById(R.id.merge_editor_progress_view);
        // Shows the progress view and sets 40, then idles and draws the whole window so the ring's
        // label is updated.
        progress.show();
        progress.setProgress(40);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        ViewGroup ring = activity.findViewById(R.id.share_cutting_progress);
        // The ring's first child holds the label, which reads the progress as a percentage.
        assertEquals("40%", ((TextView) ring.getChildAt(0)).getText().toString());
    }
}
