/*
 * Shows local videos as selectable thumbnails with durations and tracks one selected row.
 * setVideos swaps in a list of CardInfo whose data must be VideoInfo. Binding loads each thumbnail
 * through Glide and marks the row at selectedPosition with the select icon and frame. Taps are
 * only forwarded to the ItemClickListener; the caller decides whether to call setSelectedPosition,
 * which redraws just the new and previous rows.
 */
package com.quick.gamebox.publish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.GlideUtils;
import com.zensavan.util.TimeFormat;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before setVideos runs; after that it is the caller's list
     * itself, not a copy.
     */
    List<CardInfo> videoList = new ArrayList<>();

    /**
     * Remembers the last selection so that setSelectedPosition can redraw that row when the
     * selection moves; -1 means no selection.
     */
    private int previousSelectedPosition = -1;

    private int selectedPosition = -1;

    public void setVideos(List<CardInfo> cardList) {
        videoList = cardList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_list_select, parent,false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        VideoInfo videoInfo = (VideoInfo)videoList.get(position).getData();
        VideoViewHolder videoHolder = (VideoViewHolder)holder;
        // Keying the cached thumbnail on the video's creation time makes Glide load a fresh bitmap
        // when a file with a different creation time appears at the same path.
        ObjectKey options = new ObjectKey(String.valueOf(videoInfo.getCreateTime()));
        GlideUtils.with(MyApplication.initMainProcess())
                .asBitmap()
                .load(videoInfo.getPath())
                .signature(options)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(videoHolder.thumbView);
        videoHolder.durationView.setText(TimeFormat.formatDuration(videoInfo.getDurationMs()));


        // The listener reports the position this row had when it was last bound.
        videoHolder.itemView.setOnClickListener(view -> {
            notifyItemClick(position, view);
        });

        // Example: after setSelectedPosition(3), only the row bound at position 3 shows the select
        // icon and frame. Every other row, including recycled views, is reset to unselected here.
        if (selectedPosition !=-1 && position == selectedPosition){
            videoHolder.selectIconView.setImageResource(R.mipmap.select_icon);
            videoHolder.framView.setVisibility(View.VISIBLE);
        }else{
            videoHolder.selectIconView.setImageResource(R.mipmap.unselect_icon);
            videoHolder.framView.setVisibility(View.GONE);
        }
    }

    /**
     * The clicked view is not used: only the position reaches the listener, and taps are dropped
     * while no listener is set.
     */
    private void notifyItemClick(int position, View view) {
        if (itemClickListener != null){
            itemClickListener.ItemClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }


    //选中某一个条目,当前效果:选中的保持选中状态,原先被选中的取消选中状态
    public void setSelectedPosition(int position) {
        // Example: selecting 2 and then 5 redraws row 5 and row 2 and leaves
        // previousSelectedPosition at 5. setVideos does not reset either index, so they refer to
        // positions in whatever list is current.
        selectedPosition = position;
        // 更新新选中位置的视图
        notifyItemChanged(selectedPosition);
        // 更新之前选中的位置的视图（如果有的话）
        if (previousSelectedPosition != -1) {
            notifyItemChanged(previousSelectedPosition);
        }
        // 更新之前选中位置为新选中的位置
        previousSelectedPosition = position;
    }


    class VideoViewHolder extends RecyclerView.ViewHolder{
        TextView durationView;
        ImageView thumbView;
        ImageView selectIconView;
        TextView framView;
        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            durationView = itemView.findViewById(R.id.video_duration);
            thumbView = itemView.findViewById(R.id.image_thumb_video);
            selectIconView = itemView.findViewById(R.id.video_select_icon);
            framView = itemView.findViewById(R.id.video_fram);
        }
    }

    private ItemClickListener itemClickListener;

    public interface ItemClickListener{
        void ItemClick(int pos);
    }

    public void setItemClickListener(ItemClickListener itemViewClickListener) {
        itemClickListener = itemViewClickListener;
    }


}
