/*
 * Drives the publish flow under Robolectric: each test builds real activities, clicks their views,
 * and follows the intent of the next started activity to reach the next screen. setUp mounts
 * emulated external storage, grants storage permissions and sets the login flag in MMKV, so the
 * picker and the storage paths have something to work with. Every activity opened through open is
 * recorded in opened and torn down in tearDown. tearDown then waits for the stitching thread
 * before it clears the shadow codecs and extractor tracks the tests registered. clip makes a
 * playable file and registers its track and metadata, and waitFor pumps the main looper while
 * polling for results from background work.
 */
package com.quick.gamebox.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.pelvalix.recorder.media.mp4repair.Mp4RepairerTest;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.game.Toasts;
import com.quick.gamebox.publish.view.PublishBGMToolbarView;
import com.tencent.mmkv.MMKV;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.local.LocalVideosFragment;
import com.zensavan.videoandsetting.videos.local.holder.PublishVideoHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The steps before the upload: the publish entry opens the local video picker, a picked
 * video goes to the editor, the editor hands the source on unedited or merges an edited one
 * (a clip over the one-minute limit is trimmed), and the publish page previews its video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordControllerStartTest.SurfaceInputCodec.class)
public class PublishFlowTest {
    /**
     * Reassigned in every setUp to the application Robolectric creates for the test.
     */
    private Application app;
    /**
     * Controllers of every activity a test opens; tearDown pauses, stops and destroys them in
     * opening order so none carries into the next test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ContentBackend.start();
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        ThreadHelper.init();
        // The directory is created and then reported as mounted and emulated, both globally and
        // for this path, so storage checks in the code under test see usable external storage.
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        // Reset only after the storage state above is set, so it works against this test's
        // storage.
        StoragePaths.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Logged in, so the publish card leads to the picker in the first test.
        MMKV.defaultMMKV().putBoolean("KEY_ISLOGINSUCEESS_CODE", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        // the stitcher releases its pipeline after reporting the stop: let it finish inside this test
        for (long end = System.currentTimeMillis() + 10000; stitchThreadAlive() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // These shadow registries are static, so they are emptied only after the stitcher has
        // stopped using them; otherwise tracks and codecs would carry into later tests.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    /**
     * setup() runs create, start and resume, and the controller is kept so tearDown can destroy
     * the activity.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Scans every live thread; the thread name is the only link the test has to the stitching
     * work.
     */
    private static boolean stitchThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("StitchTask".equals(t.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls for up to 10 s, idling the main looper each turn so posted callbacks run and sleeping
     * 20 ms so background threads can progress; the final assert checks the condition once more,
     * so one that turns true right at the deadline still passes.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** A real 1 s MP4 (320x240, 25 fps) whose metadata says it lasts durationMs. */
    private File clip(File dir, String name, long durationMs) throws Exception {
        // Writes a broken recording and repairs it into dir, which yields a real MP4 file; a
        // non-null repair error fails the test at once.
        dir.mkdirs();
        File broken = new File(app.getCacheDir(), name + ".broken");
        Mp4RepairerTest.writeBrokenRecording(broken, true, new ArrayList<Integer>());
        File clip = new File(dir, name);
        assertEquals(null, Mp4RepairerTest.repairFile(broken, clip).error);
        String path = clip.getAbsolutePath();
        // The extractor shadow returns this 1 s AVC track with 4096 bytes of sample data for the
        // path.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // Only this duration differs from the real 1 s, so passing 90_000 gives a clip that the
        // editor reads as 90 s while extraction still sees 1 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return clip;
    }

    /**
     * Builds the same "extra_paths" list that the picker sends, holding one NewPickerInfo of type
     * "video", so editor tests can skip the picker.
     */
    private Intent editorFor(File clip) {
        ArrayList<NewPickerInfo> infos = new ArrayList<>();
        NewPickerInfo info = new NewPickerInfo();
        info.setPath(clip.getAbsolutePath());
        info.setMimeType("video");
        infos.add(info);
        return new Intent(app, SelectEditActivity.class).putParcelableArrayListExtra("extra_paths", infos);
    }

    /**
     * Each poll pops one started intent and keeps the first whose component is type; intents for
     * other activities are consumed and dropped.
     */
    private static Intent nextStarted(Activity activity, Class<?> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void thePublishEntryOpensThePickerAndAPickedVideoGoesToTheEditor() throws Exception {
        // Put under recordSpace in external storage so the picker's local video list has an item
        // to show.
        File clip = clip(new File(Environment.getExternalStorageDirectory(), "recordSpace"), "pick.mp4", 1000);

        // the local videos page's publish card hands the tap to the app (logged in: the picker)
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(host);
        LocalVideosFragment local = LocalVideosFragment.create();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, local).commitNow();
        RecyclerView cards = local.getView().findViewById(com.zensavan.R.id.durec_local_video_recycle_view);
        PublishVideoHolder[] card = new PublishVideoHolder[1];
        waitFor("the publish card", () -> {
            // Measured and laid out on every poll because the recycler only creates child views
            // after layout; without it getChildCount stays 0.
            cards.measure(0, 0);
            cards.layout(0, 0, 1080, 1920);
            for (int i = 0; i < cards.getChildCount(); i++) {
                RecyclerView.ViewHolder h = cards.getChildViewHolder(cards.getChildAt(i));
                if (h instanceof PublishVideoHolder) {
                    card[0] = (PublishVideoHolder) h;
                }
            }
            return card[0] != null;
        });
        card[0].itemView.performClick();
        Intent pick = nextStarted(host.get(), SelectVideoActivity.class);
        SelectVideoActivity picker = open(SelectVideoActivity.class, pick);
        RecyclerView grid = picker.findViewById(R.id.select_video_recycleview);
        waitFor("local videos", () -> grid.getAdapter().getItemCount() >= 1);

        // Next before a pick only asks for one
        picker.findViewById(R.id.select_video_next).performClick();
        assertEquals("请选择一个视频", Toasts.latest());

        // Laid out first, since findViewHolderForAdapterPosition returns null for rows that were
        // never laid out.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.select_video_next).performClick();
        Intent edit = nextStarted(picker, SelectEditActivity.class);
        // Without this class loader the NewPickerInfo parcelables in the extras cannot be
        // unmarshalled.
        edit.setExtrasClassLoader(NewPickerInfo.class.getClassLoader());
        ArrayList<NewPickerInfo> paths = edit.getParcelableArrayListExtra("extra_paths");
        assertEquals(clip.getAbsolutePath(), paths.get(0).getPath());
    }

    @Test
    public void anUneditedVideoIsPublishedAsItIsAndALongOneIsTrimmedAndMerged() throws Exception {
        // Pass-through codecs with 1024-byte buffers copy input to output, which is enough for the
        // merge path to write a file without real coding.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File dir = app.getExternalFilesDir(null);

        File shortClip = clip(dir, "short.mp4", 1000);
        SelectEditActivity editor = open(SelectEditActivity.class, editorFor(shortClip));
        // The loading view going GONE is the signal that the editor has finished loading the clip.
        waitFor("clip loaded", () -> editor.findViewById(R.id.merge_loading_view).getVisibility() == android.view.View.GONE);
        editor.findViewById(R.id.durec_save).performClick();
        Intent publish = nextStarted(editor, PublishActivity.class);
        // "publsih_path" is the extra key the activities use, spelled as it stands; an unedited 1
        // s clip keeps its own path.
        assertEquals(shortClip.getAbsolutePath(), publish.getStringExtra("publsih_path"));

        // 90 s is over the one-minute limit: the editor trims it, so saving merges a new file
        File longClip = clip(dir, "long.mp4", 90_000);
        SelectEditActivity trimming = open(SelectEditActivity.class, editorFor(longClip));
        waitFor("clip loaded", () -> trimming.findViewById(R.id.merge_loading_view).getVisibility() == android.view.View.GONE);
        trimming.findViewById(R.id.durec_save).performClick();
        Intent merged = nextStarted(trimming, PublishActivity.class);
        String out = merged.getStringExtra("publsih_path");
        // A merged output has a new path, is not empty, and the editor finishes itself after
        // handing it on.
        assertNotEquals(longClip.getAbsolutePath(), out);
        assertTrue(out, new File(out).length() > 0);
        assertTrue(trimming.isFinishing());
    }

    @Test
    public void thePublishPagePreviewsItsVideo() throws Exception {
        File clip = clip(app.getExternalFilesDir(null), "preview.mp4", 1000);
        // Opened directly with the path extra, the way the editor starts it.
        PublishActivity publish = open(PublishActivity.class, new Intent().putExtra("publsih_path", clip.getAbsolutePath()));
        publish.findViewById(R.id.publish_video).performClick();
        Intent preview = nextStarted(publish, VideoPreviewActivity.class);

        VideoPreviewActivity page = open(VideoPreviewActivity.class, preview);
        // find searches recursively, since preview_video may hold the VideoView inside other
        // views.
        VideoView view = find(page.findViewById(R.id.preview_video));
        assertEquals(clip.getAbsolutePath(), shadowOf(view).getVideoPath());
    }

    @Test
    public void theMusicPreviewWaitsUntilTheMusicIsPrepared() throws Exception {
        // The file only has to exist: the extractor shadow supplies the 0.5 s mono 44.1 kHz AAC
        // track and its 8192 bytes of data for this path.
        File music = new File(app.getCacheDir(), "bgm.m4a");
        assertTrue(music.createNewFile());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 500_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, new byte[8192]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(512, 2048, (in, out) -> out.put(in)));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        opened.add(host);
        PublishBGMToolbarView toolbar = new PublishBGMToolbarView(host.get());
        host.get().setContentView(toolbar);
        MusicSnippetInfo info = new MusicSnippetInfo();
        info.musicPath = music.getPath();
        // 500 ms matches the 500_000 µs track duration registered above.
        info.musicEndTime = 500;
        info.musicVolume = 1.0f;
        boolean[] previewed = new boolean[1];
        // Only onPreviewStart records anything; the other callbacks are left empty because this
        // test does not check them.
        toolbar.bind(1.0f, false, info, new PublishBGMToolbarView.PlaybackListener() {
            @Override public void onDelete() { }
            @Override public void onPreviewStart(float audioVolume) { previewed[0] = true; }
            @Override public void onConfirm(float audioVolume, float musicVolume, boolean loop, Pair<Integer, Integer> range, long durationMs) { }
            @Override public void onPreviewPause(long progressMs) { }
            @Override public void onStop() { }
            @Override public void onAudioVolumeChanged(float volume) { }
            @Override public void onPrepareFailed() { }
        });
        TextView preview = toolbar.findViewById(R.id.merge_bgm_toolbar_preview);

        // right after binding the music is still being prepared: no tap on the preview yet
        assertFalse(preview.isEnabled());
        waitFor("music prepared", preview::isEnabled);
        preview.performClick();
        assertTrue(previewed[0]);
        // Once the preview starts, the button's text switches to the stop label.
        assertEquals(app.getString(R.string.durec_common_stop), preview.getText().toString());
    }

    /**
     * Depth-first search that returns the first VideoView at or under view, or null if there is
     * none.
     */
    private static VideoView find(android.view.View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                VideoView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
