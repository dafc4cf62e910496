package com.jalmezo.mbox.client.core;

import android.content.Context;

/**
 * Stand-in for the virtual-app runtime's core (the runtime that runs other APKs inside the app is
 * not part of this build): it knows the host app, set by init.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();
    private Context context;

    public static ClientCore getInstance() {
        return INSTANCE;
    }

    public static ClientCore get() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The runtime counts as launched once init has run. */
    public boolean isEngineLaunched() {
        return context != null;
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }
}
