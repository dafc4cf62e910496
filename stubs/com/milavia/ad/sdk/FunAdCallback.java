// Stand-in for the ad SDK's show callback (com.milavia.ad.sdk, not served).
package com.milavia.ad.sdk;

public interface FunAdCallback {
    void onAdShow(String sid);

    void onAdClicked(String sid);

    void onRewardedVideo(String sid);

    void onAdClose(String sid);

    void onAdError(String sid);
}
