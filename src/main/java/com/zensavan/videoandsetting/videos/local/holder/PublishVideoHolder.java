/*
 * Binds the publish entry of the video list. A click on the item logs an event and starts
 * publishing only when LocalVideoCard yields at least one card; with none it shows a toast and
 * logs a separate event instead.
 */
package com.zensavan.videoandsetting.videos.local.holder;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.Analytics;
import com.zensavan.videoandsetting.videos.local.VideoAdapter;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.LocalVideoCard;

import java.util.ArrayList;

/** 追加的视频Item样式 */
public class PublishVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context mContext;
    private ArrayList<CardInfo> cardInfos;
    private VideoAdapter adapter;

    public PublishVideoHolder(View itemView, VideoAdapter adapter) {
        super(itemView);
        mContext = itemView.getContext();
        itemView.setOnClickListener(this);
        this.cardInfos = new ArrayList<>();
        this.cardInfos.clear();
        this.adapter = adapter;
    }

    public void fillData(CardInfo cardInfo, int position) {
    }

    @Override
    public void onClick(View view) {
        // 统计
        Analytics.getInstance().logEvent("RECORD_PUBLISH_CLICK");
        // Without an adapter the video check is skipped and publishing starts directly.
        if(adapter == null){
            Analytics.getInstance().startPublish(view.getContext());
            return;
        }
        LocalVideoCard localVideoCard = new LocalVideoCard();
        // The list is rebuilt from LocalVideoCard on each click, so the check does not depend on
        // anything stored in this holder.
        ArrayList<CardInfo> cardInfos = localVideoCard.getData(mContext);
        // An empty result shows a short toast that says only screen recordings can be published
        // and asks the user to record first.
        if(cardInfos.size()<1){
            Toast.makeText(view.getContext(),"发布内容只限于录屏视频，请先录屏",Toast.LENGTH_SHORT).show();
            Analytics.getInstance().logEvent("RECODER_PUBLISH_CLICK_NOVIDEO");
        }else{
            Analytics.getInstance().startPublish(view.getContext());
        }

    }
}
