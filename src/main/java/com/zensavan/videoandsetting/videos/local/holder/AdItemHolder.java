/*
 * Binds a list item that displays an ad. The constructor finds the ad view in the item layout, and
 * each onBind asks the ad manager singleton to show the fixed placement from FindVideoAdController
 * in that view. The callback reports a successful show back to FindVideoAdController and ignores
 * clicks, closes and rewards.
 */
package com.zensavan.videoandsetting.videos.local.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.FunAdManager;
import com.zensavan.R;
import com.zensavan.ads.FindVideoAdController;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;

/**
 * 广告Item Holder
 */
public class AdItemHolder extends RecyclerView.ViewHolder  {
    public static final String TAG = "CommonVideoItemHolder";
    private static boolean sIsNetworkNonWifiWarned = false;

    private RecyclerView.Adapter mAdapter;
    public Context mContext;
    private CardInfo mVideoItem;


    private FunAdView adView;
    /**
     * The context must be an Activity, because showAd casts it when it requests the ad, and any
     * other Context type makes that cast throw.
     */
    public AdItemHolder(Context context, View itemView) {
        super(itemView);
        this.mContext = context;
        adView = itemView.findViewById(R.id.ad_view);
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * Every bind sends a new show request, so a holder that is recycled and rebound asks for an ad
     * each time. The position argument is not used.
     */
    public void onBind(int position, CardInfo videoItem) {
        mVideoItem = videoItem;
        RecorderLog.logDebug(TAG, "onBind() videoModel = " + videoItem);

        showAd();
    }

    private void showAd(){
        FunAdManager.getInstance().showAd((Activity) mContext, adView, FindVideoAdController.placementId, new FunAdCallback() {
            @Override
            public void onAdShow(String placementId) {
                RecorderLog.logDebug(TAG,"onAdShow====="+placementId);
                // A show is counted and its time stamped; errors are only logged and never retried.
                FindVideoAdController.onVideoWatched();
            }

            @Override
            public void onAdClicked(String placementId) {

            }

            @Override
            public void onAdError(String placementId) {
                RecorderLog.logDebug(TAG,"onAdError====="+placementId);
            }

            @Override
            public void onAdClose(String placementId) {

            }

            @Override
            public void onRewardedVideo(String placementId) {

            }
        });
    }
}
