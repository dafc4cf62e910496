package com.cmcm.shortcut.core;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class ShortcutIntentFactory {
    private static final AtomicInteger sRequestCode = new AtomicInteger();
    public static IntentSender createCallbackIntent(Context context, String action, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, cls));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Each call uses its own request code, so intents that differ only in extras get their own
        // PendingIntent with their own extras. It fires once.
        return PendingIntent.getBroadcast(context, sRequestCode.getAndIncrement(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
