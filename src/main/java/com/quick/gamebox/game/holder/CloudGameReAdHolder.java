/*
 * Binds a recommendation ad row: the constructor finds the ad view and root group, and bind asks
 * the ad view to show or load an ad for a fixed slot id.
 */
package com.quick.gamebox.game.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ad.CloudGameRecomAdView;
import com.quick.gamebox.cloudgame.streaming.R;

public class CloudGameReAdHolder extends RecyclerView.ViewHolder {
    private LinearLayout rootGroup;
    private CloudGameRecomAdView adView;
    private Context context;
    private String adUnitId = "RECOMMEND_AD_SID";

    public CloudGameReAdHolder(View itemView, Context context) {
        super(itemView);
        adView = itemView.findViewById(R.id.gamerecom_render);
        rootGroup = itemView.findViewById(R.id.root_group);
        this.context = context;
    }

    public void bind(int position) {
        loadAd(position);
    }

    /**
     * Uses the stored context as the host Activity, so a non-Activity context makes the cast
     * throw. Nothing is requested when the layout has no ad view.
     */
    private void loadAd(int position) {
        if (adView != null){
            adView.showOrLoadAd((Activity)context, "RECOMMEND_AD_SID");
        }
    }
}
