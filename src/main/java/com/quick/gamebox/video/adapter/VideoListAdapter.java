/*
 * Feeds a RecyclerView with a flat list of VideoModel rows, choosing between a normal video row
 * and an ad row per item. getItemViewType reads each model's type to pick view type 1 or 2,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the holder this
 * adapter, its model and, for video rows, the attention listener with the row position. The list
 * is changed only through clear and addAll, and each call triggers a full redraw.
 */
package com.quick.gamebox.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.video.events.VideoModel;
import com.quick.gamebox.video.holder.CommonVideoItemHolder;
import com.quick.gamebox.video.holder.RenderAdItemHolder;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<VideoModel> items = new ArrayList<VideoModel>();
    /**
     * Passed to every video row on each bind, so a listener set after rows are shown reaches them
     * the next time they are bound.
     */
    private AttentionListener listener;
    private String eventName;

    public interface AttentionListener{
        void onAttentionClick(int position);
    }

    public void setListener(AttentionListener listener) {
        this.listener = listener;
    }
    private RecyclerView recyclerView;

    /**
     * The context for inflation and for the holders comes from the RecyclerView, so rows are
     * created against the screen that hosts the list.
     */
    public VideoListAdapter(RecyclerView recyclerView, String eventName) {
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
        this.eventName = eventName;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only view types 1 and 2 are produced by getItemViewType; any other value gets no holder.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_video_list_item, parent, false);
            return new CommonVideoItemHolder(context, view, eventName);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_video_render_ad, parent, false);
            return new RenderAdItemHolder(context, view);
        }
        return null;
    }


    /**
     * Runs on every bind, including recycled holders, so the adapter, model and position are
     * pushed again each time rather than kept from creation.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonVideoItemHolder) {
            CommonVideoItemHolder vh1 = (CommonVideoItemHolder) holder;
            vh1.setAdapter(this);
            vh1.bindVideo(position, getItem(position));
            // Called after bindVideo, so the attention position is refreshed only once the row's
            // content has been bound.
            vh1.setAdapterListener(listener,position);
        }else if (holder instanceof RenderAdItemHolder) {
            RenderAdItemHolder vh1 = (RenderAdItemHolder) holder;
            vh1.setAdapter(this);
            vh1.bindAd(position, getItem(position));
        }
    }

    /**
     * Out-of-range positions, including -1 from detached holders, return null instead of throwing.
     */
    public VideoModel getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A type of exactly "ad" selects the ad row (2); null or any other string falls back to the
     * video row (1). Unlike getItem, this reads the list directly, so the position must be in
     * range.
     */
    @Override
    public int getItemViewType(int position) {
        String type = items.get(position).getType();
        if (type != null && type.equals("ad")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * notifyDataSetChanged makes the list rebind every visible row, because no item ranges are
     * tracked.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing items; calling clear first gives a full replacement.
     */
    public void addAll(List<VideoModel> videoModels) {
        items.addAll(videoModels);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so edits made through it change the adapter's data without
     * sending any change notification.
     */
    public List<VideoModel> getItems() {
        return items;
    }
}
