/*
 * Robolectric tests of the merge editor screen build MergeVideoAndImageActivity from an intent
 * that carries picked media under "extra_paths". The shared fixture pairs a 4096-byte blank video
 * file, whose size, rotation, duration and audio flag come only from the metadata shadow, with a
 * real 40x30 PNG. The clip list fills after the activity starts, so waitFor idles the main looper
 * until a condition holds or 10 s pass. The tests check the opening layout, reordering and
 * deleting through the adapter and its confirm dialog, and that an empty pick closes the editor at
 * once.
 */
package com.zensavan.videoandsetting.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MergeVideoAndImageActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The same app helpers as the save tests are initialised before each activity is built.
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    /**
     * The timeout does not fail the test, so callers' own assertions report a condition that never
     * came true; the last idle runs work posted after the condition turned true.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent editorIntent(ArrayList<NewPickerInfo> infos) {
        Intent intent = new Intent(app, MergeVideoAndImageActivity.class);
        intent.putParcelableArrayListExtra("extra_paths", infos);
        return intent;
    }

    @Test
    public void opensWithVideoAndImageClips() throws Exception {
        MergeVideoAndImageActivity activity = openWithVideoAndImage();
        RecyclerView clips = activity.findViewById(R.id.merge_recycle_view);
        assertFalse(activity.isFinishing());
        // both clips plus the add button
        assertEquals(3, clips.getAdapter().getItemCount());
        RecyclerView functions = activity.findViewById(R.id.merge_function_recycle_view);
        // The function bar must have an adapter with at least one entry.
        assertTrue(functions.getAdapter() != null && functions.getAdapter().getItemCount() > 0);
    }

    @Test
    public void clipsAreReorderedAndDeletedOnTheTimeline() throws Exception {
        MergeVideoAndImageActivity activity = openWithVideoAndImage();
        RecyclerView clips = activity.findViewById(R.id.merge_recycle_view);
        com.zensavan.videoandsetting.videos.merge.itemarea.MergeDataAdapter adapter =
                (com.zensavan.videoandsetting.videos.merge.itemarea.MergeDataAdapter) clips.getAdapter();
        // Reflection reads the adapter's own item list object, so later assertions see its moves
        // and deletes; clips only, without the add button.
        java.util.List<com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem> items =
                org.robolectric.util.ReflectionHelpers.getField(adapter, "mMergeItems");
        String first = items.get(0).getPath();
        // a drag of the first clip onto the second, as the timeline's touch helper reports it
        adapter.onStartMove(0);
        assertTrue(adapter.onItemMove(0, 1));
        adapter.onEndMove(1);
        // Idling 300 ms lets delayed work queued by the end of the move run before the order is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(first, items.get(1).getPath());
        // the add button never moves
        assertFalse(adapter.onItemMove(2, 0));

        // Measuring and laying out the list creates view holders, which
        // findViewHolderForAdapterPosition needs; position 1 now holds the clip that was first.
        clips.measure(0, 0);
        clips.layout(0, 0, 1080, 300);
        clips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.merge_media_delete).performClick();
        // Deleting only happens once the confirm dialog's positive button is clicked.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        // Two items means one clip plus the add button; the clip left is not the one that was
        // moved and deleted.
        waitFor(() -> clips.getAdapter().getItemCount() == 2);
        assertEquals(2, clips.getAdapter().getItemCount());
        assertEquals(1, items.size());
        assertTrue(!first.equals(items.get(0).getPath()));
        assertFalse(activity.isFinishing());
    }

    private MergeVideoAndImageActivity openWithVideoAndImage() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File video = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        String path = video.getAbsolutePath();
        // The metadata gives the blank file 1280x720, no rotation, 5000 ms and an audio track.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        File image = new File(dir, "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ArrayList<NewPickerInfo> infos = new ArrayList<>();
        NewPickerInfo v = new NewPickerInfo();
        v.setPath(path);
        v.setMimeType("video/mp4");
        infos.add(v);
        NewPickerInfo i = new NewPickerInfo();
        i.setPath(image.getAbsolutePath());
        i.setMimeType("image/png");
        // The image's width and height are passed in the pick info as well as stored in the PNG.
        i.setWidth(40);
        i.setHeight(30);
        infos.add(i);

        MergeVideoAndImageActivity activity = Robolectric.buildActivity(MergeVideoAndImageActivity.class, editorIntent(infos)).setup().get();
        RecyclerView clips = activity.findViewById(R.id.merge_recycle_view);
        // At least two items (a clip plus the add button) means loading has begun.
        waitFor(() -> clips.getAdapter() != null && clips.getAdapter().getItemCount() >= 2);
        return activity;
    }

    @Test
    public void emptySelectionClosesEditor() {
        // Only create() is run: an empty pick list must make the activity finish during onCreate.
        MergeVideoAndImageActivity activity = Robolectric.buildActivity(MergeVideoAndImageActivity.class, editorIntent(new ArrayList<>())).create().get();
        assertTrue(activity.isFinishing());
    }
}
