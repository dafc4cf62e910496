/*
 * Shows wait-queue video cells, each half the display width, and binds each to the VideoModel at
 * its position. Every row uses the same item_video_wait_queue layout and GameWaitQueueHolder, so
 * onBindViewHolder's type check passes for every row this adapter creates.
 */
package com.quick.gamebox.game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder.GameWaitQueueHolder;
import com.quick.gamebox.video.events.VideoModel;

import java.util.List;

/**
 * Wait queue cells. The context field is taken from the parent when rows are created; with no items
 * list set, no rows are counted.
 */
public class GameWaitViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<VideoModel> items;
    private Context context;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View videoView = LayoutInflater.from(context).inflate(R.layout.item_video_wait_queue, parent, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width is half the display's pixel width by integer division, for example 1080 / 2 = 540,
        // and height wraps content.
        params.width = context.getResources().getDisplayMetrics().widthPixels / 2;
        videoView.setLayoutParams(params);
        return new GameWaitQueueHolder(context, videoView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding only happens when getItemCount is positive, which needs a non-null items list,
        // so items.get is reached only with a list present.
        if (holder instanceof GameWaitQueueHolder) {
            ((GameWaitQueueHolder) holder).bind(position, items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
