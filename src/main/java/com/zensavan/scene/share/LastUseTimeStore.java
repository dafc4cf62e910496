/*
 * Persists, for each share target activity and share type, the time it was last used, in a
 * preference store named sp_share obtained through the base config. One lazily created instance is
 * kept in a static field, so the context passed to the first getInstance call is the one it keeps.
 */
package com.zensavan.scene.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;

public class LastUseTimeStore extends BaseMmkvConfig {
    private Context context;
    private static LastUseTimeStore instance;

    public static LastUseTimeStore getInstance(final Context context) {
        if (instance == null) {
            synchronized (LastUseTimeStore.class) {
                if (instance == null) {
                    instance = new LastUseTimeStore(context);
                }
            }
        }
        return instance;
    }

    private LastUseTimeStore(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold on to an activity.
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(context, "sp_share", true);
    }

    public void setLastUseTime(String activityName, int shareType, long time) {
        // The key joins prefix, activity name and type with no separator, e.g. activity Main and
        // type 1 give lastUseTimeMain1; getLastUseTime reads 0 for a key never written.
        putLong("lastUseTime" + activityName + shareType, time);
    }

    public long getLastUseTime(String activityName, int shareType) {
        return getLong("lastUseTime" + activityName + shareType, 0L);
    }

}
