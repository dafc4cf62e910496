/*
 * Adapter for the video-group grid. It keeps its own copy of the tiles, inflates the half-card
 * layout for each one and binds the title, subtitle, button, background and icon. A tile with a
 * title opens its target through GameLauncher when tapped and reports event 15, and every bind
 * reports event 14. setCube must run before any tile is bound, since both reports read the cube
 * id.
 */
package com.cmcm.cmgame.cube.videogroup;

import android.graphics.Outline;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.common.view.RatioFrameLayout;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.launcher.GameLauncher;
import com.cmcm.cmgame.report.ReportEvent;

import java.util.ArrayList;
import java.util.List;

public class VideoItemAdapter extends RecyclerView.Adapter {

    /**
     * The adapter's own list, cleared and refilled by setItems, so later changes to the caller's
     * list do not reach it.
     */
    private ArrayList<VideoGroupInfo.VideoGroupItem> items = new ArrayList<>();
    private String source;
    /**
     * Width divided by height. 0 means unset, and bindItem then leaves each tile's ratio as it is.
     */
    private float ratio = 0f;

    private CubeContainer cube;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * incoming must not be null: the old items are already cleared when addAll would throw.
     * notifyDataSetChanged then rebinds every visible tile.
     */
    public void setItems(List<VideoGroupInfo.VideoGroupItem> incoming) {
        this.items.clear();
        this.items.addAll(incoming);
        notifyDataSetChanged();
    }

    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cmgame_sdk_item_half_card, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * A null entry returns early, leaving the recycled tile showing its previous content.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        final VideoGroupInfo.VideoGroupItem item = items.get(position);
        if (item == null) {
            return;
        }

        if (ratio != 0) {
            holder.setRatio(ratio);
        }
        // Without a title the text block is hidden and the tile's click listener is removed.
        if (TextUtils.isEmpty(item.getTitle())) {
            holder.contentLayout.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
            holder.subtitle.setText(item.getSubtitle());
            holder.targetButton.setText(item.getButtonText());
            if (TextUtils.isEmpty(item.getButtonText())) {
                holder.targetButton.setVisibility(View.GONE);
            } else {
                holder.targetButton.setVisibility(View.VISIBLE);
            }
            // The listener captures this item, so each rebind installs a fresh one for the new
            // item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameLauncher.launch(v.getContext(), item.getTarget());
                    new ReportEvent()
                            .setEventType(15)
                            .setItemId(item.getTarget())
                            .setCubeId(cube.getCubeId())
                            .setSource(source)
                            .report();
                }
            });
        }
        // The background always loads, even for an empty URL. The icon is cleared when its URL is
        // empty, so a recycled tile does not keep an old icon.
        ImageLoader2.load(holder.itemView.getContext(), item.getBackground(), holder.background);
        if (!TextUtils.isEmpty(item.getIcon())) {
            ImageLoader2.load(holder.itemView.getContext(), item.getIcon(), holder.icon);
        } else {
            holder.icon.setImageDrawable(null);
        }

        // Sent on every bind, so a tile that is bound again reports again.
        new ReportEvent()
                .setEventType(14)
                .setItemId(item.getTarget())
                .setCubeId(cube.getCubeId())
                .setSource(source)
                .report();
    }

    /**
     * For example, (16, 9) gives 1.777…. A zero height leaves the previous ratio unchanged instead
     * of dividing by zero.
     */
    public void setRatio(int width, int height) {
        if (height != 0) {
            ratio = width * 1.0f / height;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setCube(CubeContainer cube) {
        this.cube = cube;
    }

    /**
     * Holds the half-card views. On API 21 and above the whole tile is clipped to a rounded
     * rectangle; below that it keeps square corners.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subtitle;
        TextView targetButton;
        View contentLayout;
        ImageView icon;
        ImageView background;
        RatioFrameLayout gameCardRoot;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_tv);
            subtitle = itemView.findViewById(R.id.subtitle_tv);
            targetButton = itemView.findViewById(R.id.target_btn);
            icon = itemView.findViewById(R.id.icon_img);
            background = itemView.findViewById(R.id.background_img);
            contentLayout = itemView.findViewById(R.id.content_layout);
            gameCardRoot = itemView.findViewById(R.id.game_card_root);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int radius = (int) itemView.getContext().getResources().getDimension(R.dimen.cmgame_sdk_video_card_radius);
                itemView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Uses the view's current size each time the outline is requested, so the
                        // corners follow the tile's size.
                        outline.setRoundRect(0,0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                itemView.setClipToOutline(true);
            }

        }

        /**
         * Delegates to the root RatioFrameLayout.
         */
        public void setRatio(float ratio) {
            gameCardRoot.setRatio(ratio);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }
}
