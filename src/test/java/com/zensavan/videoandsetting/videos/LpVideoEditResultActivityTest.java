package com.zensavan.videoandsetting.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.scene.share.LastUseTimeStore;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LpVideoEditResultActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    private void addShareTarget(String pkg, String activity, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("video/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, info);
    }

    @Test
    public void showsVideoAndOrdersShareTargetsByLastUse() throws Exception {
        // Only the base name without the extension is expected in the title check below.
        File video = new File(app.getExternalFilesDir(null), "20260101_120000_edited.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        addShareTarget("com.a", "com.a.Share", "Alpha");
        addShareTarget("com.b", "com.b.Share", "Beta");
        // Only Beta gets a last-use time, set to now. It must therefore come before Alpha, which
        // has none.
        LastUseTimeStore.getInstance(app).setLastUseTime("com.b.Share", 0, System.currentTimeMillis());

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The page is not built directly. The intent that start fires from the host is taken back
        // and used to build it, so the extras are exactly those start sets.
        LpVideoEditResultActivity.start(host, video.getAbsolutePath(), false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        LpVideoEditResultActivity activity = Robolectric.buildActivity(LpVideoEditResultActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.video_title);
        LinearLayout shareLine = activity.findViewById(R.id.share_content_line_1);
        // Polls for up to 10 seconds, idling every 10 ms, until the title has text and the first
        // share line holds at least four children.
        for (long end = System.currentTimeMillis() + 10000; (title.getText().length() == 0 || shareLine.getChildCount() < 4) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The title is passed as the failure message, so a mismatch shows the text that was
        // actually set.
        assertTrue(title.getText().toString(), title.getText().toString().contains("20260101_120000_edited"));
        LinearLayout line = activity.findViewById(R.id.share_content_line_1);
        // With two targets, the line still holds four children. Beta and Alpha come first in
        // last-use order, the third slot is kept invisible and the fourth stays visible.
        assertEquals(4, line.getChildCount());
        assertEquals("Beta", ((TextView) line.getChildAt(0).findViewById(R.id.durec_share_label)).getText().toString());
        assertEquals("Alpha", ((TextView) line.getChildAt(1).findViewById(R.id.durec_share_label)).getText().toString());
        assertEquals(View.INVISIBLE, line.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, line.getChildAt(3).getVisibility());
    }

    @Test
    public void gifWithoutExtensionShowsItsName() throws Exception {
        // A file with no extension at all must have its whole name shown as the title.
        File gif = new File(app.getExternalFilesDir(null), "anim");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(new byte[1024]);
        }
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LpVideoEditResultActivity.start(host, gif.getAbsolutePath(), LpVideoEditResultActivity.TYPE_GIF);
        Intent intent = shadowOf(host).getNextStartedActivity();
        LpVideoEditResultActivity activity = Robolectric.buildActivity(LpVideoEditResultActivity.class, intent).setup().get();
        assertEquals("anim", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
    }

    @Test
    public void missingFileClosesPage() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LpVideoEditResultActivity.start(host, "/nope/missing.mp4", false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Only create runs, not setup. The page is expected to have finished by the end of
        // onCreate when its file does not exist.
        LpVideoEditResultActivity activity = Robolectric.buildActivity(LpVideoEditResultActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
