// Stand-in for the ad SDK's load listener (com.milavia.ad.sdk, not served).
package com.milavia.ad.sdk;

public interface AdLoadListener {
    void onAdLoaded(String sid);

    void onError(String sid);
}
