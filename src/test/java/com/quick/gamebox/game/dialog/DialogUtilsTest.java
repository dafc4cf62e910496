package com.quick.gamebox.game.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 9: the shared dialogs open, and their buttons act. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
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

    private static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void commonDialogShowsItsTextsAndReportsTheButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils.getInstance().showCommonDialog(activity, "Title", "Body", true, listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) content(dialog).findViewById(R.id.dialog_common_title)).getText().toString());
        assertEquals("Body", ((TextView) content(dialog).findViewById(R.id.dialog_common_content)).getText().toString());
        content(dialog).findViewById(R.id.dialog_common_sure).performClick();
        assertFalse(dialog.isShowing());

        DialogUtils.getInstance().showCommonDialog(activity, "Title", "Body", false, listener);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, content(second).findViewById(R.id.dialog_common_cancle).getVisibility());
        content(second).findViewById(R.id.dialog_common_cancle).performClick();
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void privacyDialogRemembersTheAgreementOrReportsTheRefusal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils.getInstance().showPrivacyDialog(activity, listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        content(dialog).findViewById(R.id.guide_not_agree).performClick();
        assertEquals(List.of("cancel"), calls);
        assertFalse(MMKV.defaultMMKV().getBoolean("agree_and_read", false));

        DialogUtils.getInstance().showPrivacyDialog(activity, listener);
        content(ShadowDialog.getLatestDialog()).findViewById(R.id.guide_agree).performClick();
        assertTrue(MMKV.defaultMMKV().getBoolean("agree_and_read", false));
    }

    @Test
    public void quitDialogConfirmsOnlyOnQuit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils.getInstance().showQuitGameDialog(activity, "Leave?", listener);
        Dialog dialog = DialogUtils.getInstance().getExitDialog();
        assertEquals("Leave?", ((TextView) content(dialog).findViewById(R.id.dialog_save_content)).getText().toString());
        content(dialog).findViewById(R.id.dialog_save_wait).performClick();
        assertTrue(calls.isEmpty());

        DialogUtils.getInstance().showQuitGameDialog(activity, "Leave?", listener);
        content(DialogUtils.getInstance().getExitDialog()).findViewById(R.id.dialog_save_quit).performClick();
        assertEquals(List.of("confirm"), calls);
    }
}
