/*
 * Base activity that finishes itself when a local quit broadcast targets it. The receiver is
 * registered in onCreate and removed in onDestroy, and it compares the broadcast's key_affinity
 * extra with the subclass's getAffinity().
 */
package com.zensavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.base.BaseActivity;

public abstract class QuitBaseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensavan.action.QUIT_EXCLUDE_ACTIVITY");
        filter.addAction("com.zensavan.action.QUIT_INCLUDE_ACTIVITY");
        filter.addAction("com.zensavan.action.QUIT_ALL_INCLUDE_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Compared with the broadcast extra through TextUtils.equals, so two null values count as a
     * match.
     */
    protected abstract String getAffinity();
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String affinity = intent.getStringExtra("key_affinity");
            String action = intent.getAction();
            // EXCLUDE finishes every listening activity whose affinity differs from the extra,
            // INCLUDE finishes only those that match it, and ALL_INCLUDE finishes every one of
            // them.
            if ("com.zensavan.action.QUIT_EXCLUDE_ACTIVITY".equals(action)) {
                if (!TextUtils.equals(affinity, getAffinity())) {
                    finish();
                }
            } else if ("com.zensavan.action.QUIT_INCLUDE_ACTIVITY".equals(action)) {
                if (TextUtils.equals(affinity, getAffinity())) {
                    finish();
                }
            } else if (TextUtils.equals(action, "com.zensavan.action.QUIT_ALL_INCLUDE_ACTIVITY")) {
                finish();
            }
        }
    };

    /**
     * Sends only the INCLUDE form, which closes the activities whose getAffinity() equals the
     * given affinity.
     */
    public static void sendQuitIncludeBroadcast(Context c, String affinity) {
        Intent intent = new Intent("com.zensavan.action.QUIT_INCLUDE_ACTIVITY");
        intent.putExtra("key_affinity", affinity);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }
}
