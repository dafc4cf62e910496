// Stand-in for Google Play's Install Referrer library (not served; AppsFlyer calls it).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
