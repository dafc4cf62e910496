// Stand-in for the ad SDK's ad request (slot id and type, built by g_2.a_2), not served.
package com.milavia.ad.sdk;

public class g_2 {
    private final String sid;
    private final int adType;

    g_2(String sid, int adType) {
        this.sid = sid;
        this.adType = adType;
    }

    /** The slot id. */
    public String a() {
        return sid;
    }

    public int getAdType() {
        return adType;
    }

    /** Builder. */
    public static class a_2 {
        private String sid;
        private int adType;

        public a_2 a(String sid) {
            this.sid = sid;
            return this;
        }

        public a_2 a(int adType) {
            this.adType = adType;
            return this;
        }

        /** Express ad height in dp; the stand-in keeps only the slot id and type. */
        public a_2 b(int height) {
            return this;
        }

        public g_2 a() {
            return new g_2(sid, adType);
        }
    }
}
