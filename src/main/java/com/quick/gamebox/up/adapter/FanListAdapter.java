/*
 * Shows a list of GameItem entries as fan rows in a RecyclerView, each with an avatar, a name and
 * a follow or already-followed button. Items are appended through addItems, which triggers a full
 * rebind. Every position reports view type 1, so onCreateViewHolder always inflates fan_list_item,
 * and onBindViewHolder gives the holder this adapter and the item at that position. Taps on either
 * button are forwarded with the row position to the OnFanActionListener from setListener, which
 * has to be set before a row is tapped.
 */
package com.quick.gamebox.up.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.mine.model.GameItem;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FanListAdapter extends RecyclerView.Adapter {

    /**
     * Grows only through addItems; getItems returns this same list object, so changes made through
     * it bypass any notify call.
     */
    private List<GameItem> items = new ArrayList<>();
    private OnFanActionListener listener;
    public Context context;
    private RecyclerView recyclerView;

    /**
     * The Context used for inflating and image loading comes from this RecyclerView, not from the
     * parent passed to onCreateViewHolder.
     */
    public FanListAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        context = this.recyclerView.getContext();
    }

    public void setListener(OnFanActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only view type 1 builds a holder; getItemViewType always returns 1, so the null result
        // is not reached here.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            // With a null root, the item root's layout_ attributes are not turned into
            // LayoutParams, and RecyclerView applies default ones.
            View childView = LayoutInflater.from(context).inflate(R.layout.fan_list_item, null);
            viewHolder = new FanViewHolder(context, childView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FanViewHolder) {
            FanViewHolder holder = (FanViewHolder) viewHolder;
            holder.setAdapter(this);
            holder.bind(position, getItem(position));
        }
    }

    /**
     * Returns null rather than throwing for an index outside the list, for example -1 or
     * items.size().
     */
    public com.quick.gamebox.mine.model.GameItem getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends rather than replaces, so passing the same list twice shows every row twice;
     * notifyDataSetChanged rebinds all visible rows instead of animating the insert.
     */
    public void addItems(List<com.quick.gamebox.mine.model.GameItem> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public List<com.quick.gamebox.mine.model.GameItem> getItems() {
        return items;
    }

    /**
     * Holds the views of one fan row; bind fills them and routes both buttons to the outer
     * adapter's listener.
     */
    class FanViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView.Adapter adapter;
        public Context context;
        private GameItem video;
        private ImageView userIcon;
        private TextView userName;
        private LinearLayout attentionView;
        private LinearLayout alreadyAttentionView;

        public FanViewHolder(final Context context, View view) {
            super(view);
            this.context = context;

            userIcon = view.findViewById(R.id.user_icon);
            userName = view.findViewById(R.id.user_name);
            attentionView = view.findViewById(R.id.attention_view);
            alreadyAttentionView = view.findViewById(R.id.already_attention_view);
        }

        public void setAdapter(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        /**
         * The position captured here is the one reported on click, so it stays the bind-time index
         * until the row is bound again.
         */
        public void bind(final int position, GameItem video) {
            this.video = video;
            Logger.logDebug("CommonVideoItemHolder", "onBind() videoModel = " + video);
            // The name text is taken from getIconUrl and the image from getGameName; when the game
            // name is empty no request is made and userIcon keeps whatever it showed.
            userName.setText(video.getIconUrl());
            if (!TextUtils.isEmpty(video.getGameName())) {
                // The later transform call, CenterCrop then 24dp rounded corners, replaces the
                // earlier 10px bitmapTransform; placeholder and error both use the same empty
                // circle drawable.
                Glide.with(context).load(video.getGameName()).dontAnimate().
                        apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                        .error(com.shuyu.gsyvideoplayer.R.drawable.circle_empty_drawable)
                        .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(24))})
                        .into(userIcon);
            }

            // getSelected decides which of the two buttons is visible, and the other is set to
            // GONE so only one takes space.
            if (video.getSelected()) {
                alreadyAttentionView.setVisibility(View.VISIBLE);
                attentionView.setVisibility(View.GONE);
            } else {
                alreadyAttentionView.setVisibility(View.GONE);
                attentionView.setVisibility(View.VISIBLE);
            }
            // Each bind sets new listeners, replacing those left on a recycled row.
            attentionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAttentionClick(position);
                }
            });

            alreadyAttentionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAlreadyAttentionClick(position);
                }
            });
        }

    }

    /**
     * The single view type checked by onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Both callbacks receive the position the row was bound with.
     */
    public interface OnFanActionListener {
        void onAttentionClick(int position);
        void onAlreadyAttentionClick(int position);
    }
}
