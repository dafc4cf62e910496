// Stand-in for Google Play's Install Referrer details (not served): no referrer is known here.
package com.android.installreferrer.api;

public class ReferrerDetails {
    public String getInstallReferrer() {
        return "";
    }

    public long getReferrerClickTimestampSeconds() {
        return 0L;
    }

    public long getInstallBeginTimestampSeconds() {
        return 0L;
    }

    public long getReferrerClickTimestampServerSeconds() {
        return 0L;
    }

    public long getInstallBeginTimestampServerSeconds() {
        return 0L;
    }

    public String getInstallVersion() {
        return "";
    }

    public boolean getGooglePlayInstantParam() {
        return false;
    }
}
