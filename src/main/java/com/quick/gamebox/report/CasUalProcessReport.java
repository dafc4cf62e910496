/*
 * Receiver that turns a custom action carrying a key and an optional value into an EventReporter
 * call. It registers itself at runtime through registerSelf, then chooses the report form for each
 * matching intent from the value extra.
 */
package com.quick.gamebox.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.quick.gamebox.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CasUalProcessReport extends BroadcastReceiver {
    public String actionName = "ACTION_ASSISTANT_AUTO_CASUAL_REPORT";
    public String extraKey = "reportkey";
    public String extraValue = "reportvalue";
    public String tag = "CasUalProcessReport";

    public void registerSelf(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionName);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logDebug(tag, "CasUalProcessReport onReceive action is == " + action);
        if (action.equals(actionName)) {
            String key = intent.getStringExtra(extraKey);
            String value = intent.getStringExtra(extraValue);
            // No value means a plain event, sent as eventValue "1". A value that parses as JSON,
            // such as {"level":3}, is reported as that object. Anything else, such as "abc", fails
            // parsing and is sent as {"eventValue":"abc"}.
            if (TextUtils.isEmpty(value)) {
                EventReporter.getInstance().reportEvent(key);
            } else {
                try {
                    EventReporter.getInstance().reportWithJson(key, new JSONObject(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventReporter.getInstance().reportWithValue(key, value);
                }
            }

        }
    }
}
