/*
 * Hosts a CustomDialog inside its own activity, so a dialog can be raised from any Context. show()
 * stores the builder and options in the static pendingDialogs map under a clock-based key, then
 * launches this activity through a PendingIntent that carries the key. onCreate takes the entry
 * out and builds the dialog against this activity, chaining its dismiss listener so that dismissal
 * finishes the activity. onStart passes the dialog to the optional runner on a pool thread, and
 * onStop cancels the dialog when dismissOnStop is set.
 */
package com.zensavan.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import com.zensavan.QuitBaseActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;

public class DialogActivity extends QuitBaseActivity {

    /**
     * This map is the only channel from show() to onCreate; in the shown code an entry leaves it
     * only when onCreate reads its key.
     */
    public static LongSparseArray<PendingDialog> pendingDialogs = new LongSparseArray<>();

    private CustomDialog dialog;
    private boolean dismissOnStop;
    private DialogRunner dialogRunner;
    private String alias = "DialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPendingDialog();
    }

    private void showPendingDialog() {
        Intent intent = getIntent();
        if (intent != null) {
            final CustomDialog.Builder builder;
            // -1 is the fallback for a missing extra; keys from show() are clock values, so the
            // lookup finds nothing and no dialog is built.
            final long key = intent.getLongExtra("data_key", -1);
            final PendingDialog pendingDialog = pendingDialogs.get(key);
            if (pendingDialog != null) {
                String activityAlias = pendingDialog.title;
                alias = TextUtils.isEmpty(activityAlias) ? alias : activityAlias;
                dialogRunner = pendingDialog.runner;
                dismissOnStop = pendingDialog.dismissOnStop;
                builder = pendingDialog.builder;
                if (builder != null) {
                    dialog = builder.create(this);
                    dialog.setWindowAnimations(0);
                    // The existing listener is read before it is replaced, so the builder's own
                    // dismiss listener still runs before finish().
                    final DialogInterface.OnDismissListener previousListener = dialog.getOnDismissListener();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (previousListener != null) {
                                previousListener.onDismiss(dialog);
                            }
                            finish();
                        }
                    });

                    if (pendingDialog.autoShow) {
                        dialog.show();
                    }
                }
            }
            // The entry is removed even when no dialog was built, so each key is consumed once; a
            // recreated activity with the same intent finds nothing.
            pendingDialogs.remove(key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(dialogRunner != null){
            // The runner runs off the main thread on every onStart, so it runs again after a stop
            // and restart; dialog is null when the entry had no builder.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    dialogRunner.run(dialog);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dismissOnStop) {
            if (dialog != null && dialog.isShowing()) {
                // cancel() also dismisses the dialog, so the chained listener finishes the
                // activity as well.
                dialog.cancel();
            }
        }
    }

    @Override
    protected String getAffinity() {
        return "dialog_act";
    }

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key press that reaches the activity, back included.
        return true;
    }

    private static class PendingDialog {

        final CustomDialog.Builder builder;
        final boolean autoShow;
        final boolean dismissOnStop;
        final DialogRunner runner;
        final String title;

        PendingDialog(CustomDialog.Builder builder, boolean autoShow, boolean dismissOnStop, DialogRunner runner, String title) {
            this.builder = builder;
            this.autoShow = autoShow;
            this.dismissOnStop = dismissOnStop;
            this.runner = runner;
            this.title = title;
        }
    }

    public interface DialogRunner {
        void run(CustomDialog dialog);
    }

    public static void show(Context c, CustomDialog.Builder builder, boolean autoShow, boolean dismissOnStop, DialogRunner runner, String title) {
        // The key is the current time in milliseconds, bumped by one if taken: a second call in
        // the same millisecond as one stored at 1000 uses 1001.
        long key = System.currentTimeMillis();
        if (pendingDialogs.indexOfKey(key) >= 0) {
            key++;
        }
        pendingDialogs.put(key, new PendingDialog(builder, autoShow, dismissOnStop, runner, title));

        Intent intent = new Intent(c, DialogActivity.class);
        // NEW_TASK is needed because c may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_key", key);
        try {
            // If the send is canceled, the stored entry stays in the map.
            PendingIntent.getActivity(c, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    @Override
    public String getActivityAlias() {
        return alias;
    }
}
