/*
 * Opens a transparent screen that runs a stored task and can later send a quit broadcast.
 * launchWithDelay stores the task in a static field and starts the activity through a
 * PendingIntent. onStart schedules the quit broadcast after kill_time milliseconds and runs the
 * task through ThreadHelper.execute. onStop clears the task.
 */
package com.zensavan.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zensavan.QuitBaseActivity;
import com.zensavan.threading.ThreadHelper;

/**
 * 透明页面
 */

public class TransparentActivity extends QuitBaseActivity {

    public static void launchWithDelay(Context context, Runnable runnable, int killTime) {
        pendingTask = runnable;
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra("kill_time", killTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it survives the launch; a second launch before onStart replaces the first task.
     */
    private static Runnable pendingTask = null;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            // Example: a kill_time of 3000 sends the quit broadcast tagged "transparent" three
            // seconds after start; 0 or an absent extra sends nothing.
            int delay = intent.getIntExtra("kill_time", 0);
            if (delay > 0) {
                ThreadHelper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendQuitIncludeBroadcast(TransparentActivity.this, "transparent");
                    }
                }, delay);
            }
        }

        if (pendingTask != null) {
            ThreadHelper.execute(pendingTask);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so a later onStart does not run the task again.
        pendingTask = null;
    }

    @Override
    protected String getAffinity() {
        return "transparent";
    }

    @Override
    public String getActivityAlias() {
        return "透明 Activity";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key, back included, so a key press cannot leave this screen.
        return true;
    }
}
