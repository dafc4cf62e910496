/*
 * Covers the single picture preview opened by an ACTION_VIEW intent with an explicit class. A 64
 * by 32 PNG file must end up in a visible image view. A text/plain type must leave the activity
 * finishing right after create. The info, share and delete buttons must act on the opened file,
 * with the delete going through a DialogActivity confirmation and ending with the file removed and
 * the preview finishing. textOf flattens a dialog's view tree to text so the info dialog can be
 * searched for the picture's size.
 */
package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quick.gamebox.OpenedActivities;
import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SinglePicturePreviewActivityTest {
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

    @Test
    public void viewImageIntentShowsThePicture() throws Exception {
        File png = new File(app.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Encoded as a real PNG so decoding yields 64 by 32, the size the info test later
            // looks for.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        // setClass sets the component, so the view intent reaches this activity without
        // resolution.
        view.setClass(app, SinglePicturePreviewActivity.class);
        SinglePicturePreviewActivity activity = opened.track(Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).setup()).get();
        View image = activity.findViewById(R.id.durec_preview_image_jpg);
        long shownBy = System.currentTimeMillis() + 10000;
        // Waits until the image shows, the activity finishes, or 10 seconds pass; the two
        // assertions below tell which.
        while (image.getVisibility() != View.VISIBLE && !activity.isFinishing() && System.currentTimeMillis() < shownBy) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void nonImageTypeCloses() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x.txt"), "text/plain");
        view.setClass(app, SinglePicturePreviewActivity.class);
        // Only create is run, so finishing must already be set up by onCreate, before start or
        // resume.
        SinglePicturePreviewActivity activity = Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoShareAndDeleteActOnTheOpenedPicture() throws Exception {
        File png = new File(app.getExternalFilesDir(null), "opened.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        view.setClass(app, SinglePicturePreviewActivity.class);
        SinglePicturePreviewActivity activity = opened.track(Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).setup()).get();
        View image = activity.findViewById(R.id.durec_preview_image_jpg);
        View infoButton = activity.findViewById(R.id.__picker_info);
        TextView title = activity.findViewById(R.id.__picker_title);
        long shownBy = System.currentTimeMillis() + 10000;
        // The picture's path is attached off the main thread, with its name as the title.
        while ((image.getVisibility() != View.VISIBLE || title.getText().length() == 0) && !activity.isFinishing()
                && System.currentTimeMillis() < shownBy) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        infoButton.performClick();
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dimensions are read from the dialog's text as width by height, matching the 64 by 32
        // bitmap.
        assertTrue(textOf(info.getWindow().getDecorView()).contains("64x32"));
        info.dismiss();

        // The dismissed info dialog is still the latest one, so the wait below ends only once the
        // share dialog replaces it.
        android.app.Dialog before = info;
        activity.findViewById(R.id.durec_picture_share).performClick();
        for (long end = System.currentTimeMillis() + 10000; org.robolectric.shadows.ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(share.findViewById(R.id.durec_share_list_recycle_view) != null);
        share.cancel();

        // Earlier starts are cleared so the next started activity is the delete's confirmation
        // host.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.durec_picture_delete).performClick();
        Intent host = shadowOf(app).getNextStartedActivity();
        // Built into a real DialogActivity so its dialog exists and the positive button can be
        // clicked; it is torn down by hand after the wait.
        org.robolectric.android.controller.ActivityController<com.zensavan.permission.DialogActivity> confirm =
                Robolectric.buildActivity(com.zensavan.permission.DialogActivity.class, host).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Counted before confirming so only a toast raised by the delete ends the wait.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        // the result toast is the delete's last step
        for (long end = System.currentTimeMillis() + 10000; org.robolectric.shadows.ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        confirm.pause().stop().destroy();
        assertFalse(png.exists());
        // After the delete both the file and the screen are gone.
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns a TextView's text directly, including subclasses such as buttons; for a ViewGroup it
     * joins its children's text recursively, one per line; any other view yields an empty string.
     */
    private static String textOf(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(textOf(group.getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }
}
