/*
 * Exercises the music picker's online and local tabs. The online tests wait for the online
 * fragment's adapter to reach three tracks, find a row by its shown name after a forced layout,
 * and press its add button. One online test serves the song from a local MusicServer over a Wi-Fi
 * connection and checks the saved bytes and folder; another uses a mobile network and checks that
 * a cancelled prompt can appear again. The local test feeds one audio row through
 * FakeMediaProvider, plays it as a preview and adds it. Playback and track reading go through
 * Robolectric's media shadows, reset in finally blocks.
 */
package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.OpenedActivities;
import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.picker.data.AudioInfo;
import com.zensavan.videoandsetting.picker.fragment.OnlineMusicFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import servers.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    private Application app;

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    /**
     * Returns the first OnlineMusicFragment attached to the activity, or null when none is
     * attached yet; callers dereference the result, so a missing page shows up as a
     * NullPointerException.
     */
    private static OnlineMusicFragment onlinePage(MusicPickerActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OnlineMusicFragment) {
                return (OnlineMusicFragment) f;
            }
        }
        return null;
    }

    /** Waits for the online page's three tracks, lays the list out and returns the row of the named track. */
    private static View onlineRow(MusicPickerActivity activity, String trackName) throws Exception {
        OnlineMusicFragment page = onlinePage(activity);
        RecyclerView list = page.getView().findViewById(R.id.rv_list);
        // Layout follows the wait so the catalogue rows exist when children are bound; after a
        // timeout fewer rows may be laid out and the result can be null.
        waitFor(() -> page.getAdapter() != null && page.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = null;
        // Only laid-out children are scanned, so a track outside the 1920-pixel-tall list is not
        // found; when names repeat, the last match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.audio_name);
            if (name != null && trackName.contentEquals(name.getText())) {
                row = child;
            }
        }
        return row;
    }

    /**
     * Polls the condition, idling the main looper and sleeping 10 ms between checks, for at most
     * 10 seconds; it returns quietly on timeout, so callers assert the outcome themselves.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void onlineTabListsTheBundledCatalogue() throws Exception {
        MusicPickerActivity activity = opened.track(Robolectric.buildActivity(MusicPickerActivity.class).setup()).get();
        final OnlineMusicFragment page = onlinePage(activity);
        // At least three is awaited, and the assertion below then pins the count to exactly three.
        waitFor(() -> page.getAdapter() != null && page.getAdapter().getItemCount() >= 3);
        // the "all" directory holds the three songs of the two categories
        assertEquals(3, page.getAdapter().getItemCount());
    }

    @Test
    public void addingAnOnlineSongDownloadsItAndReturnsIt() throws Exception {
        // The external storage directory is created and marked mounted and emulated, and
        // StoragePaths.reset is called only after that.
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        StoragePaths.reset();
        // An active Wi-Fi connection is reported, so the add goes straight to the download with no
        // prompt to answer.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the link of pop_beat.mp3 in assets/online_music.json: a stereo track the player accepts
        String link = "http://127.0.0.1:" + MusicServer.DEFAULT_PORT + "/music/pop_beat.mp3";
        // The extractor and player shadows get a stereo 44.1 kHz MPEG track of 3,000,000
        // microseconds, that is 3 seconds, matching the 3000 ms player duration; both are
        // registered under the same data source as the link.
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(link), audio, new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(3000, 0));
        byte[] song = new byte[5000];
        // 5000 bytes from a Random seeded with 1, so the content is the same on every run and is
        // compared byte for byte below.
        new java.util.Random(1).nextBytes(song);
        // The server starts before the activity, and it is stopped along with the extractor reset
        // in finally even when an assertion fails.
        MusicServer server = new MusicServer().start(MusicServer.DEFAULT_PORT);
        server.put("pop_beat.mp3", song);
        try {
            MusicPickerActivity activity = opened.track(Robolectric.buildActivity(MusicPickerActivity.class).setup()).get();
            onlineRow(activity, "pop_beat.mp3").findViewById(R.id.audio_add).performClick();
            waitFor(activity::isFinishing);

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            ArrayList<AudioInfo> chosen = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
            File saved = new File(chosen.get(0).getPath());
            // The saved path must lie under recordSpace/AudioDownload, and the message shows the
            // actual path on failure.
            assertTrue(saved.getPath(), saved.getPath().contains("/recordSpace/AudioDownload/"));
            assertTrue(Arrays.equals(song, Files.readAllBytes(saved.toPath())));
        } finally {
            server.stop();
            ShadowMediaExtractor.reset();
        }
    }

    @Test
    public void cancellingTheMobileNetworkPromptLetsTheUserPickAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The static flag is set to false before the activity is built; the test then expects a
        // dialog on each add click over the mobile network.
        OnlineMusicFragment.sShowDownloadDialogOnMobileNet = false;
        MusicPickerActivity activity = opened.track(Robolectric.buildActivity(MusicPickerActivity.class).setup()).get();
        View add = onlineRow(activity, "calm_morning.mp3").findViewById(R.id.audio_add);

        add.performClick();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        assertEquals(1, shown.size());
        // back dismisses the prompt without downloading
        shown.get(0).cancel();
        shadowOf(Looper.getMainLooper()).idle();

        add.performClick();
        // The shadow's list keeps dialogs shown earlier, so two means the prompt appeared again
        // after the cancel rather than the click being ignored.
        assertEquals(2, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void localSongPlaysAsPreviewAndIsReturnedWhenAdded() throws Exception {
        // Storage permissions and the fake MediaStore provider are set up here, since in this file
        // only this test reads local media.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(com.zensavan.videoandsetting.newpicker.NewMediaPickerTest.FakeMediaProvider.class, android.provider.MediaStore.AUTHORITY);
        File music = new File(app.getExternalFilesDir(null), "Music");
        music.mkdirs();
        File song = new File(music, "local_song.mp3");
        // A 2000-byte file of zeros, matching the SIZE column, with an extractor track of
        // 2,000,000 microseconds to match the 2000 ms DURATION column.
        Files.write(song.toPath(), new byte[2000]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), audio, new byte[16]);
        // the preview hands the file over as a descriptor
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        row.put(android.provider.MediaStore.MediaColumns._ID, 5L);
        row.put(android.provider.MediaStore.MediaColumns.DATA, song.getPath());
        row.put(android.provider.MediaStore.Audio.Media.ALBUM_ID, 0);
        row.put(android.provider.MediaStore.MediaColumns.DATE_ADDED, 1000L);
        row.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        row.put(android.provider.MediaStore.Audio.Media.DURATION, 2000L);
        row.put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, "local_song.mp3");
        row.put(android.provider.MediaStore.MediaColumns.SIZE, 2000L);
        java.util.Map<String, java.util.List<java.util.Map<String, Object>>> rows = com.zensavan.videoandsetting.newpicker.NewMediaPickerTest.FakeMediaProvider.ROWS;
        rows.clear();
        // ROWS is cleared first so only this audio row is served, held in a mutable list copy
        // under the external audio URI path.
        rows.put(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath(), new java.util.ArrayList<>(java.util.Collections.singletonList(row)));
        // Not tracked by the rule, so this controller is destroyed by hand in finally along with
        // clearing the rows.
        org.robolectric.android.controller.ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        try {
            MusicPickerActivity activity = controller.get();
            com.zensavan.videoandsetting.picker.fragment.LocalMusicFragment page = null;
            // The last LocalMusicFragment found is kept; the final copy below lets the wait lambda
            // capture it.
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.zensavan.videoandsetting.picker.fragment.LocalMusicFragment) {
                    page = (com.zensavan.videoandsetting.picker.fragment.LocalMusicFragment) f;
                }
            }
            final com.zensavan.videoandsetting.picker.fragment.LocalMusicFragment local = page;
            // the song row and the trailing "no music" row
            waitFor(() -> local.getAdapter() != null && local.getAdapter().getItemCount() == 2);
            assertEquals(2, local.getAdapter().getItemCount());
            RecyclerView list = local.getView().findViewById(R.id.rv_list);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // Position 0 is the song, ahead of the trailing row; the layout above makes its holder
            // exist.
            View songRow = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("local_song.mp3", ((TextView) songRow.findViewById(R.id.audio_name)).getText().toString());
            // The AudioInfo is taken from the adapter's current list so its state can be polled
            // after the play click.
            AudioInfo info = (AudioInfo) local.getAdapter().getCurrentMedia().get(0);

            songRow.findViewById(R.id.audio_play).performClick();
            // The state is polled until PLAYING, with playback backed by the stubbed player set up
            // above.
            waitFor(() -> info.getState() == AudioInfo.State.PLAYING);
            assertEquals(AudioInfo.State.PLAYING, info.getState());

            // The holder is looked up again rather than reusing songRow, since the play click may
            // have rebound position 0.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audio_add).performClick();
            waitFor(activity::isFinishing);
            assertTrue(activity.isFinishing());
            ArrayList<AudioInfo> chosen = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
            assertEquals(song.getPath(), chosen.get(0).getPath());
        } finally {
            controller.pause().stop().destroy();
            rows.clear();
            ShadowMediaExtractor.reset();
        }
    }
}
