package com.milavia.openid.sdk;

import android.content.Context;

/**
 * Stand-in for the OAID SDK: this device has no OAID provider, so the listener receives the
 * value of the system property "gamebox.oaid" ("" by default) on a background thread.
 */
public class FunOpenIDSdk {

    public interface OnGetOaidListener {
        void onGetOaid(String oaid);
    }

    public static void getOaid(Context context, final OnGetOaidListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onGetOaid(System.getProperty("gamebox.oaid", ""));
            }
        }, "oaid").start();
    }
}
