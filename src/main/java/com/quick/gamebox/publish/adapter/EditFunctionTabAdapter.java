/*
 * Feeds a RecyclerView of edit-function tiles from one of three lists built by
 * VideoEditTabFactory. showVideoFunctions, showImageFunctions and showIntroFunctions each set
 * currentTab and redraw the whole list. Each map row supplies an icon and title resource, an
 * enabled flag and an id, and may also carry a new-function key. The view holder turns each row
 * into a tile. On a tap it clears that key's red dot in VideoEditRedDotConfig, then passes the id,
 * position and tile view to the OnFunctionClickListener. Until one of the show methods has run,
 * the list is empty.
 */
package com.quick.gamebox.publish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditRedDotConfig;
import com.zensavan.videoandsetting.videos.merge.itemarea.VideoEditTabFactory;

import java.util.List;
import java.util.Map;

public class EditFunctionTabAdapter extends RecyclerView.Adapter {
    private OnFunctionClickListener functionClickListener;

    /**
     * The three lists are fetched once, when the adapter is built, and kept for its lifetime;
     * switching tabs only changes which one is read.
     */
    private final List<Map<String, Object>> publishFunctions =  VideoEditTabFactory.getPublishEditFuction();

    private final List<Map<String, Object>> imageFunctions = VideoEditTabFactory.getImageFunctionData();

    private final List<Map<String, Object>> introFunctions = VideoEditTabFactory.getIntroFunctionData();

    /**
     * Null until a show method runs, so getItemCount reports 0 and nothing is bound at first; any
     * value other than the three tab names behaves the same way.
     */
    private String currentTab;

    public EditFunctionTabAdapter(OnFunctionClickListener functionClickListener) {
        this.functionClickListener = functionClickListener;
    }

    public void showVideoFunctions() {
        currentTab = "video";
        notifyDataSetChanged();
    }

    public void showImageFunctions() {
        currentTab = "image";
        notifyDataSetChanged();
    }

    public void showIntroFunctions() {
        currentTab = "intro";
        notifyDataSetChanged();
    }

    /**
     * Maps currentTab to its list. For example, after showImageFunctions it returns
     * imageFunctions, and with no tab chosen it returns null, which getItemCount and
     * bindItemViewHolder both treat as an empty list.
     */
    private List<Map<String, Object>> currentFunctions() {
        if ("video".equals(currentTab)) {
            return publishFunctions;
        }

        if ("image".equals(currentTab)) {
            return imageFunctions;
        }

        if ("intro".equals(currentTab)) {
            return introFunctions;
        }
        return null;
    }

    /**
     * viewType is ignored, so every row uses the same layout.
     */
    public EditFunctionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_edit_function_tab_adapter, parent, false);
        return new EditFunctionViewHolder(view);
    }

    public void bindItemViewHolder(EditFunctionViewHolder holder, int pos) {
        List<Map<String, Object>> functions = currentFunctions();
        if (functions == null) {
            return;
        }
        holder.bind(functions.get(pos));
    }

    @Override
    public int getItemCount() {
        List<Map<String, Object>> functions = currentFunctions();
        if (functions == null) {
            return 0;
        }
        return functions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((EditFunctionViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    class EditFunctionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView iconView;
        private TextView titleView;
        private Map<String, Object> function;
        private ImageView premiumMarkView;
        private View redDotView;
        private ConstraintLayout itemLayout;

        EditFunctionViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.merge_function_icon);
            titleView = itemView.findViewById(R.id.merge_function_name);
            premiumMarkView = itemView.findViewById(R.id.merge_function_premium_mark);
            redDotView = itemView.findViewById(R.id.merge_function_red_dot);
            itemLayout = itemView.findViewById(R.id.item_view);
        }

        void bind(Map<String, Object> function) {
            this.function = function;
            // The icon and title entries must hold integer resource ids; the casts unbox them, so
            // every map needs both keys.
            iconView.setImageResource((int) function.get("icon"));
            titleView.setText((int) function.get("title"));

            boolean isNewFunc = false;
            if (function.containsKey("new_func_id")) {
                // Only rows carrying new_func_id can show the red dot; VideoEditRedDotConfig
                // decides whether that id still counts as new.
                VideoEditTabFactory.NewFuncId id = (VideoEditTabFactory.NewFuncId) function.get("new_func_id");
                isNewFunc = VideoEditRedDotConfig.getInstance(AppContextHolder.getContext()).isNewFunc(id);
            }
            redDotView.setVisibility(isNewFunc ? View.VISIBLE : View.GONE);
            // The premium mark is shown on every tile, whatever the map contains.
            premiumMarkView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);

            // new_func_enable must be present as a Boolean. A disabled item view does not pass
            // taps on to onClick, so a disabled tile does nothing when tapped.
            boolean enableNew = (boolean) function.get("new_func_enable");
            itemView.setEnabled(enableNew);
        }

        @Override
        public void onClick(View v) {
            if (function == null) {
                return;
            }
            // The position is read at tap time rather than bind time, so it stays correct after
            // items above this one have moved.
            int position = getAdapterPosition();
            if (function.containsKey("new_func_id")) {
                VideoEditTabFactory.NewFuncId id = (VideoEditTabFactory.NewFuncId) function.get("new_func_id");
                VideoEditRedDotConfig.getInstance(AppContextHolder.getContext()).removeNewFunc(id);
                // Redraws this tile so that bind asks VideoEditRedDotConfig again; with the id
                // removed, the red dot is hidden.
                notifyItemChanged(position);
            }

            if (functionClickListener != null) {
                int functionId = (int) function.get("id");
                functionClickListener.onFunctionItemClick(functionId, position, itemView);
            }
        }
    }

    public interface OnFunctionClickListener {
        void onFunctionItemClick(int functionId, int position, View anchorView);
    }
}
