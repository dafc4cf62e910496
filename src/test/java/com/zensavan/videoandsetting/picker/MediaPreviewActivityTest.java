/*
 * Checks the multi-photo preview screen, built from intents made by the MediaPreview builder over
 * small PNG files in the app's external files directory. Each test waits for an
 * ImagePreviewFragment to appear among the activity's fragments. The tests then check the pager's
 * page count and current item, survival of a recreate, the share dialog, deletion confirmed
 * through DialogActivity, and the path list returned in select mode. Activities are handed to the
 * OpenedActivities rule through track, which hands back a controller for further calls.
 */
package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.OpenedActivities;
import com.tencent.mmkv.MMKV;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.picker.fragment.ImagePreviewFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {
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
     * Writes a real 20 by 20 PNG so the preview has a decodable image, and returns its absolute
     * path, the form the tests compare against.
     */
    private String png(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void pagerShowsThePhotosFromTheCurrentOne() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(png("a.png"));
        photos.add(png("b.png"));
        Intent intent = MediaPreview.builder().setPhotos(photos).setCurrentItem(1).getIntent(app);
        MediaPreviewActivity activity = opened.track(Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup()).get();
        // The fragment may be added after setup returns, so the loop idles the main looper and
        // rescans the fragment list until one is found or 10 seconds pass.
        ImagePreviewFragment pager = null;
        for (long end = System.currentTimeMillis() + 10000; pager == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImagePreviewFragment) {
                    pager = (ImagePreviewFragment) f;
                }
            }
        }
        assertNotNull(pager);
        assertFalse(activity.isFinishing());
        ViewPager viewPager = pager.getViewPager();
        assertEquals(2, viewPager.getAdapter().getCount());
        // Current item 1 from the builder must carry through: the pager opens on the second photo,
        // and the fragment's path list maps that position back to b.png.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(photos.get(1), pager.getImagePaths().get(pager.getCurrentItem()));
    }

    /**
     * Scans before idling on each pass, so an already added fragment is returned at once; after
     * 200 passes of about 10 ms each it returns null, which callers catch with assertNotNull or a
     * later dereference.
     */
    private static ImagePreviewFragment pagerOf(MediaPreviewActivity activity) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImagePreviewFragment) {
                    return (ImagePreviewFragment) f;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void recreatedPreviewStillShowsThePhotos() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(png("g.png"));
        photos.add(png("h.png"));
        Intent intent = MediaPreview.builder().setPhotos(photos).getIntent(app);
        org.robolectric.android.controller.ActivityController<MediaPreviewActivity> controller =
                opened.track(Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup());
        assertNotNull(pagerOf(controller.get()));

        // a rotation builds the screen again from the same intent
        controller.recreate();
        // The controller now holds the rebuilt activity, so it is fetched again rather than
        // reusing the earlier instance.
        MediaPreviewActivity activity = controller.get();
        ImagePreviewFragment pager = pagerOf(activity);
        assertFalse(activity.isFinishing());
        assertEquals(2, pager.getViewPager().getAdapter().getCount());
    }

    @Test
    public void shareOpensTheAppsAndDeleteRemovesTheShownPhoto() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(png("c.png"));
        photos.add(png("d.png"));
        Intent intent = MediaPreview.builder().setPhotos(photos).setCurrentItem(1).getIntent(app);
        MediaPreviewActivity activity = opened.track(Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup()).get();
        ImagePreviewFragment pager = pagerOf(activity);
        assertNotNull(pager);

        // The latest dialog before the click is remembered so the wait below can tell when the
        // share dialog replaces it.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        activity.findViewById(com.zensavan.R.id.durec_picture_share).performClick();
        for (long end = System.currentTimeMillis() + 10000; org.robolectric.shadows.ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(share.findViewById(com.zensavan.R.id.durec_share_list_recycle_view));
        // Cancelled so the share dialog is out of the way before the delete flow starts.
        share.cancel();

        // Earlier starts are cleared so the next started activity is the one the delete click
        // launches.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(com.zensavan.R.id.durec_picture_delete).performClick();
        // the confirmation is hosted by DialogActivity
        Intent host = shadowOf(app).getNextStartedActivity();
        assertEquals(com.zensavan.permission.DialogActivity.class.getName(), host.getComponent().getClassName());
        // The recorded intent is built into a real DialogActivity so its dialog exists and its
        // positive button can be pressed.
        org.robolectric.android.controller.ActivityController<com.zensavan.permission.DialogActivity> confirm =
                Robolectric.buildActivity(com.zensavan.permission.DialogActivity.class, host).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast count is taken before confirming, so the loop below waits for a new toast
        // rather than an old one.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.zensavan.R.id.pos_btn).performClick();
        // the result toast is the delete's last step
        for (long end = System.currentTimeMillis() + 10000; org.robolectric.shadows.ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The host is torn down by hand because it was not passed to the rule.
        confirm.pause().stop().destroy();
        assertFalse(new File(photos.get(1)).exists());
        // Deleting one of two photos leaves one page, and the activity stays open.
        assertEquals(1, pager.getViewPager().getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void selectModeReturnsTheChosenPaths() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(png("e.png"));
        photos.add(png("f.png"));
        // Select mode with an empty starting selection and a limit of one; the current item 0 is
        // the photo the selection toggle acts on.
        Intent intent = MediaPreview.builder().setPhotos(photos).setCurrentItem(0).setPreviewMode(MediaPreview.MODE_SELECT)
                .setSelectedPaths(new ArrayList<>()).setSelectedMaxCount(1).getIntent(app);
        MediaPreviewActivity activity = opened.track(Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup()).get();
        assertNotNull(pagerOf(activity));
        activity.findViewById(com.zensavan.R.id.__picker_selected).performClick();
        // The test finishes the activity itself, then reads the result code and path list recorded
        // on its shadow.
        activity.finish();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> chosen = shadowOf(activity).getResultIntent().getStringArrayListExtra(MediaPreview.KEY_SELECTED_PATH_LIST);
        assertEquals(1, chosen.size());
        assertEquals(photos.get(0), chosen.get(0));
    }
}
