/*
 * Robolectric tests of PublishActivity. Each test passes a temporary .mp4 file through the
 * publsih_path extra, feeds ShadowMediaMetadataRetriever a frame and sometimes a duration, sets
 * the login flag in MMKV and clicks publish. The upload tests read the private fields uploadId and
 * thumbUrl by reflection and poll with waitFor while draining the main looper. They then inspect
 * the GameContentServer's upload names, stored upload bodies and posted videos.
 */
package com.quick.gamebox.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.EditText;

import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import servers.GameContentServer;

/** Publishing uploads the thumbnail and the video and posts it; it asks for a login first, then refuses an empty title. */
@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();
    /**
     * A fresh temporary file made in setUp for each test.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        ContentBackend.start();
        video = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Small non-empty content, so the uploaded body can later be compared byte for byte
            // with the file.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    @Test
    public void publishNeedsALoginAndATitle() {
        Intent intent = new Intent().putExtra("publsih_path", video.getAbsolutePath());
        PublishActivity activity = opened.track(Robolectric.buildActivity(PublishActivity.class, intent).setup()).get();

        // Logged out: publish opens LoginThirdActivity instead of publishing.
        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", false);
        activity.findViewById(R.id.publish_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginThirdActivity.class.getName(), login.getComponent().getClassName());

        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        ((EditText) activity.findViewById(R.id.publish_editText)).setText("");
        // Logged in with an empty title: the fixed toast appears and no activity is started.
        activity.findViewById(R.id.publish_btn).performClick();
        assertEquals("标题不能为空，请输入标题", com.quick.gamebox.game.Toasts.latest());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Reads a private String field of the activity by reflection; any reflection failure becomes
     * an AssertionError.
     */
    private static String field(PublishActivity activity, String name) {
        try {
            java.lang.reflect.Field field = PublishActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each drain, and the final assert checks it once more
        // after the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    @Test
    public void aVideoWithoutADurationStillGetsItsThumbnail() throws Exception {
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // A frame is given but no duration metadata; the thumbnail URL must still be filled in.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent().putExtra("publsih_path", video.getAbsolutePath());
        PublishActivity activity = opened.track(Robolectric.buildActivity(PublishActivity.class, intent).setup()).get();

        waitFor("thumbnail url", () -> !TextUtils.isEmpty(field(activity, "thumbUrl")));
    }

    @Test
    public void aTitledVideoIsUploadedAndPublished() throws Exception {
        GameContentServer server = ContentBackend.start();
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // A duration of 65300 ms. The posted video is expected to say 65, the whole seconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65300");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        // Count of upload names before the activity starts. Two more means URLs were handed out
        // for both the video and the thumbnail.
        int handedOut = server.uploadNames.size();
        Intent intent = new Intent().putExtra("publsih_path", video.getAbsolutePath());
        PublishActivity activity = opened.track(Robolectric.buildActivity(PublishActivity.class, intent).setup()).get();

        // Upload urls for the video and the thumbnail, and the thumbnail saved, before the tap.
        File thumbs = new File(activity.getCacheDir(), "thumbs");
        // Also waits for a non-empty thumbnail file in the cache's thumbs folder.
        waitFor("upload urls and thumbnail", () -> server.uploadNames.size() >= handedOut + 2
                && thumbs.listFiles() != null && thumbs.listFiles().length > 0 && thumbs.listFiles()[0].length() > 0);
        // and their replies taken in by the page (they reach it through the main looper)
        waitFor("upload id and thumbnail url", () -> !TextUtils.isEmpty(field(activity, "uploadId"))
                && !TextUtils.isEmpty(field(activity, "thumbUrl")));
        ((EditText) activity.findViewById(R.id.publish_editText)).setText("My first clip");
        activity.findViewById(R.id.publish_btn).performClick();

        waitFor("published", activity::isFinishing);
        assertEquals("My first clip", server.videos.get(0).getString("title"));
        assertEquals(65, server.videos.get(0).getInt("duration"));
        // Compares each stored upload body with the file's bytes; one exact match means the video
        // was uploaded whole.
        byte[] sent = Files.readAllBytes(video.toPath());
        boolean videoUploaded = false;
        for (byte[] body : server.uploads.values()) {
            videoUploaded |= Arrays.equals(sent, body);
        }
        assertTrue(videoUploaded);
    }
}
