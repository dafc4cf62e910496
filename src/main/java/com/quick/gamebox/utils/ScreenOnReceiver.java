/*
 * Reacts to the screen turning on by asking CmsNotifyManager to show its guide notification; any
 * other broadcast action is ignored.
 */
package com.quick.gamebox.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quick.gamebox.cms.CmsNotifyManager;

public class ScreenOnReceiver extends BroadcastReceiver {


    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            CmsNotifyManager.showGuideNotify(context);
        }
    }

}
