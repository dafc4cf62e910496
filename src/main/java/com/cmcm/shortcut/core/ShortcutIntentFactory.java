package com.cmcm.shortcut.core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class ShortcutIntentFactory {
    public static IntentSender createCallbackIntent(Context context, String action, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, cls));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The request code is always 0, so intents that differ only in extras reuse an existing
        // PendingIntent with its old extras. It fires once.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT).getIntentSender();
    }
}
