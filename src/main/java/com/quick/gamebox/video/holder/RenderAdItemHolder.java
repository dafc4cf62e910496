package com.quick.gamebox.video.holder;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.ad.FindVideoRenderAdController;
import com.quick.gamebox.ad.VideoAdContainerView;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;

/**
 * Feed row of type "ad": shows (or loads, then shows) the video-stream render ad.
 */
public class RenderAdItemHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final VideoAdContainerView adView;
    private VideoListAdapter adapter;

    public RenderAdItemHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.adView = itemView.findViewById(R.id.video_render_ad);
    }

    public void setAdapter(VideoListAdapter adapter) {
        this.adapter = adapter;
    }

    public void bindAd(int position, VideoModel model) {
        // The ad view needs an Activity; other contexts show nothing.
        if (adView != null && context instanceof Activity) {
            adView.showOrLoadAd((Activity) context, FindVideoRenderAdController.slotId);
        }
    }
}
