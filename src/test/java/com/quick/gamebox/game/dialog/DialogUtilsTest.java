/*
 * Robolectric tests of the shared dialogs in DialogUtils. Each test builds a plain Activity
 * through the OpenedActivities rule and asks the DialogUtils singleton to show a dialog. It takes
 * the dialog from ShadowDialog.getLatestDialog, or from getExitDialog for the quit dialog, and
 * clicks views found in its decor view. It then checks the dismissal, the listener calls recorded
 * in calls, MMKV flags, toasts and started intents. The update test also writes a version config
 * into the CMS preferences and removes it again in a finally block.
 */
package com.quick.gamebox.game.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.view.View;
import android.widget.TextView;

import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.view.StarBarView;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The shared dialogs open, and their buttons act. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();
    /**
     * Listener callbacks in the order they happened. JUnit makes a new test instance per test
     * method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final DialogUtils.DialogListener listener = new DialogUtils.DialogListener() {
        @Override
        public void onConfirm() {
            calls.add("confirm");
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    };

    @Before
    public void setUp() {
        // the app's event reports go to 127.0.0.1
        com.quick.gamebox.game.ContentBackend.start();
    }

    /**
     * Looks up views in the dialog's decor view, which holds the inflated layout.
     */
    private static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void commonDialogShowsItsTextsAndReportsTheButtons() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        // true shows the cancel button; the second call passes false and expects it GONE.
        DialogUtils.getInstance().showCommonDialog(activity, "Title", "Body", true, listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) content(dialog).findViewById(R.id.dialog_common_title)).getText().toString());
        assertEquals("Body", ((TextView) content(dialog).findViewById(R.id.dialog_common_content)).getText().toString());
        // Confirm records "confirm" and closes the dialog.
        content(dialog).findViewById(R.id.dialog_common_sure).performClick();
        assertFalse(dialog.isShowing());

        DialogUtils.getInstance().showCommonDialog(activity, "Title", "Body", false, listener);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, content(second).findViewById(R.id.dialog_common_cancle).getVisibility());
        // performClick still fires the listener of a GONE view, so "cancel" follows "confirm" in
        // the list.
        content(second).findViewById(R.id.dialog_common_cancle).performClick();
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void privacyDialogRemembersTheAgreementOrReportsTheRefusal() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        DialogUtils.getInstance().showPrivacyDialog(activity, listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Refusing reports a cancel and leaves agree_and_read unset. Agreeing in the second dialog
        // stores it as true.
        content(dialog).findViewById(R.id.guide_not_agree).performClick();
        assertEquals(List.of("cancel"), calls);
        assertFalse(MMKV.defaultMMKV().getBoolean("agree_and_read", false));

        DialogUtils.getInstance().showPrivacyDialog(activity, listener);
        content(ShadowDialog.getLatestDialog()).findViewById(R.id.guide_agree).performClick();
        assertTrue(MMKV.defaultMMKV().getBoolean("agree_and_read", false));
    }

    @Test
    public void quitDialogConfirmsOnlyOnQuit() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        DialogUtils.getInstance().showQuitGameDialog(activity, "Leave?", listener);
        // The quit dialog is read from DialogUtils itself rather than from ShadowDialog.
        Dialog dialog = DialogUtils.getInstance().getExitDialog();
        assertEquals("Leave?", ((TextView) content(dialog).findViewById(R.id.dialog_save_content)).getText().toString());
        // The wait button closes without calling the listener; only quit confirms.
        content(dialog).findViewById(R.id.dialog_save_wait).performClick();
        assertTrue(calls.isEmpty());

        DialogUtils.getInstance().showQuitGameDialog(activity, "Leave?", listener);
        content(DialogUtils.getInstance().getExitDialog()).findViewById(R.id.dialog_save_quit).performClick();
        assertEquals(List.of("confirm"), calls);
    }
    /**
     * Functional shape shared by the reward dialogs' show methods, so they can be listed as method
     * references in one table.
     */
    private interface Show {
        void show(Activity activity, DialogUtils.DialogListener listener);
    }

    @Test
    public void rewardDialogsConfirmOnTheirButtonAndCancelOnClose() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        // red packet, sign-in, accelerate, experience card, VIP tip: the button confirms once
        Object[][] dialogs = {
                {(Show) DialogUtils.getInstance()::showRedDialog, R.id.red_img},
                {(Show) DialogUtils.getInstance()::showSignDialog, R.id.see_add},
                {(Show) DialogUtils.getInstance()::showAccelerateDialog, R.id.acceler_text},
                {(Show) DialogUtils.getInstance()::showExperienceCardDialog, R.id.acceler_text},
                {(Show) DialogUtils.getInstance()::showVipTipDialog, R.id.acceler_text}};
        // Each row pairs a show method with the id of its button. calls is cleared per row, so
        // each dialog must record exactly one confirm and be dismissed by the click.
        for (Object[] d : dialogs) {
            calls.clear();
            ((Show) d[0]).show(activity, listener);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            content(dialog).findViewById((Integer) d[1]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(1, calls.stream().filter("confirm"::equals).count());
        }
        DialogUtils.getInstance().showSignDialog(activity, listener);
        // The sign dialog's sign_day text must equal the fixed string.
        assertEquals("签到成功 +1天VIP", ((TextView) content(ShadowDialog.getLatestDialog()).findViewById(R.id.sign_day)).getText().toString());

        // the closable ones report a cancel and no confirm
        for (Show show : new Show[]{DialogUtils.getInstance()::showAccelerateDialog,
                DialogUtils.getInstance()::showExperienceCardDialog, DialogUtils.getInstance()::showVipTipDialog}) {
            // Closing through closeImg, whose id comes from another library's R class, must report
            // a cancel and no confirm.
            calls.clear();
            show.show(activity, listener);
            Dialog dialog = ShadowDialog.getLatestDialog();
            content(dialog).findViewById(com.zensavan.R.id.closeImg).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(calls.contains("cancel") && !calls.contains("confirm"));
        }
    }

    @Test
    public void rateDialogsThankALowRatingAndSendAHighOneToTheStore() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        DialogUtils.getInstance().showRateDialog1(activity, listener);
        Dialog low = ShadowDialog.getLatestDialog();
        StarBarView stars = content(low).findViewById(R.id.sbv_starbar);
        // A rating of 2 followed by a click gives the thank-you toast, closes the dialog and
        // stores key_rate_click.
        stars.setStarRating(2);
        stars.performClick();
        assertEquals("感谢反馈", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(low.isShowing());
        assertTrue(MMKV.defaultMMKV().getBoolean("key_rate_click", false));

        DialogUtils.getInstance().showRateDialog2(activity, listener);
        Dialog high = ShadowDialog.getLatestDialog();
        StarBarView five = content(high).findViewById(R.id.sbv_starbar);
        // A rating of 5 changes the goto_rate label to the expected text. Its click starts an
        // ACTION_VIEW intent whose data has details?id= followed by the app's package name.
        five.setStarRating(5);
        five.performClick();
        TextView go = content(high).findViewById(R.id.goto_rate);
        assertEquals("喜欢", go.getText().toString());
        go.performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().contains("details?id=" + activity.getPackageName()));
    }

    @Test
    public void shareDialogSharesToTheChosenAppAndCloses() {
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        // Storage permissions are granted before the share runs.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DialogUtils.getInstance().showShareDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        content(dialog).findViewById(R.id.wx_view).performClick();
        // Drains the work the share posts to the main looper before checking the dialog and the
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // no WeChat on this device: the share reports it
        assertEquals(activity.getString(R.string.share_no_wx), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDialogDownloadsTheNewVersion() throws Exception {
        servers.GameContentServer server = com.quick.gamebox.game.ContentBackend.start();
        // URL of an APK served by the local content server, on the port it reports.
        String apk = "http://127.0.0.1:" + server.getPort() + "/files/casual1.apk";
        Activity activity = opened.track(Robolectric.buildActivity(Activity.class).setup()).get();
        // the version config as the CMS stores it
        com.quick.gamebox.cms.VersionUpdateConfig.getInstance();
        // Stores an enabled config with version 99.0, the local APK URL and update_level 1. With
        // that level the test expects the close image to be visible.
        com.quick.gamebox.cms.CmsManagerBase.prefs.edit().putString(com.quick.gamebox.cms.CmsChannel.VERSION_UPDATE,
                new JSONObject().put("enable", true).put("datas", new JSONObject().put("new_version", "99.0")
                        .put("apk_url", apk).put("update_level", 1)).toString()).commit();
        try {
            DialogUtils.getInstance().showUpdateDialog(activity);
        } finally {
            // MainActivity checks this config on start: later tests must not see a new version
            com.quick.gamebox.cms.CmsManagerBase.prefs.edit().remove(com.quick.gamebox.cms.CmsChannel.VERSION_UPDATE).commit();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, content(dialog).findViewById(R.id.close_img).getVisibility());
        // Tapping update starts the download.
        content(dialog).findViewById(R.id.update_tv).performClick();

        ProgressBar bar = content(dialog).findViewById(R.id.np_bar);
        // The APK is written as kuyoubao.apk in the external cache, or in the internal cache when
        // there is no external one.
        File cache = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File file = new File(cache, "kuyoubao.apk");
        // Polls for up to 10 s, draining the looper every 20 ms so progress updates posted to the
        // main thread reach the bar.
        long end = System.currentTimeMillis() + 10000;
        while (bar.getProgress() < 100 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(100, bar.getProgress());
        // The downloaded file must exist with some bytes in it.
        assertTrue(file.length() > 0);
    }
}
