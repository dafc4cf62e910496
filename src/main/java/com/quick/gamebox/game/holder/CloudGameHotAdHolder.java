/*
 * Holds an ad row for the hot-games list. The constructor finds the ad view and keeps the context,
 * and each bind runs the private loadAd step.
 */
package com.quick.gamebox.game.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ad.CloudGameHotAdView;
import com.quick.gamebox.cloudgame.streaming.R;

public class CloudGameHotAdHolder extends RecyclerView.ViewHolder {
    private CloudGameHotAdView adView;
    private Context context;

    public CloudGameHotAdHolder(View itemView, Context context) {
        super(itemView);
        adView = itemView.findViewById(R.id.gamehot_render);
        this.context = context;
    }

    public void bind(int position) {
        loadAd();
    }

    private void loadAd() {

    }
}
