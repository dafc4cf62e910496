/*
 * An adapter for the merge editing tabs. It picks one of three fixed lists of tab descriptors from
 * VideoEditTabFactory by a type string that showVideoFunction, showImageFunction or
 * showIntroFunction sets, and each of these rebinds everything. Until one of them is called,
 * getData returns null and the adapter shows no items. Each descriptor map supplies icon and title
 * resource ids, a numeric id, an enable flag and, optionally, a new-feature id. The holder shows a
 * red dot while VideoEditRedDotConfig still counts that id as new, clears the dot on click, and
 * then reports the tab id, position and view to the listener.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditRedDotConfig;

import java.util.List;
import java.util.Map;

/**
 * 视频合成的Tab切换，需要有片头片尾、视频编辑、图片编辑等方面的切换
 */
public class MergeFunctionTabAdapter extends RecyclerView.Adapter<MergeFunctionTabAdapter.EditTabHolder> {

    /**
     * The three lists are fetched once when the adapter is created and are only switched between
     * afterwards.
     */
    private final List<Map<String, Object>> mVideoData = VideoEditTabFactory.getVideoFunctionData();

    private final List<Map<String, Object>> mImageData = VideoEditTabFactory.getImageFunctionData();

    private final List<Map<String, Object>> mIntroData = VideoEditTabFactory.getIntroFunctionData();

    private OnTabItemClickListener mItemClickListener;

    public MergeFunctionTabAdapter(OnTabItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Null until a show method runs, and any other value also makes getData return null and the
     * count 0.
     */
    private String type;

    public void showVideoFunction() {
        type = "video";
        notifyDataSetChanged();
    }

    public void showImageFunction() {
        type = "image";
        notifyDataSetChanged();
    }

    public void showIntroFunction() {
        type = "intro";
        notifyDataSetChanged();
    }

    private List<Map<String, Object>> getData() {
        if ("video".equals(type)) {
            return mVideoData;
        } else if ("image".equals(type)) {
            return mImageData;
        } else if ("intro".equals(type)) {
            return mIntroData;
        }

        return null;
    }

    @NonNull
    @Override
    public EditTabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_merge_function_item, parent, false);
        return new EditTabHolder(view);
    }

    @Override
    public void onBindViewHolder(EditTabHolder holder, int position) {
        List<Map<String, Object>> data = getData();
        if (data == null)
            return;

        holder.fillData(data.get(position));
    }

    @Override
    public int getItemCount() {
        List<Map<String, Object>> funcList = getData();
        if (funcList == null) {
            return 0;
        }
        return funcList.size();
    }

    class EditTabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView functionIcon;

        private TextView functionName;

        private ImageView premiumMark;

        private View redDot;

        private Map<String, Object> data;

        private ConstraintLayout item_view;

        EditTabHolder(@NonNull View itemView) {
            super(itemView);
            functionIcon = itemView.findViewById(R.id.merge_function_icon);
            functionName = itemView.findViewById(R.id.merge_function_name);
            premiumMark = itemView.findViewById(R.id.merge_function_premium_mark);
            redDot = itemView.findViewById(R.id.merge_function_red_dot);
            item_view = itemView.findViewById(R.id.item_view);
        }

        void fillData(Map<String, Object> data) {
            this.data = data;

            // The casts unbox Integer values, so each descriptor must hold non-null integers under
            // "icon" and "title".
            functionIcon.setImageResource((int) data.get("icon"));
            functionName.setText((int) data.get("title"));

            boolean show = false;
            if (data.containsKey("new_func_id")) {
                VideoEditTabFactory.NewFuncId id = (VideoEditTabFactory.NewFuncId) data.get("new_func_id");
                show = VideoEditRedDotConfig.getInstance(AppContextHolder.getContext()).isNewFunc(id);
            }

            redDot.setVisibility(show ? View.VISIBLE : View.GONE);
            // The premium mark is shown on every tab, whatever the descriptor holds.
            premiumMark.setVisibility(View.VISIBLE);


            itemView.setOnClickListener(this);

            // The map must hold a non-null Boolean under this key; a disabled item view does not
            // deliver clicks to onClick.
            boolean enable = (boolean)data.get("new_func_enable");

            itemView.setEnabled(enable);
        }

        @Override
        public void onClick(View v) {
            if (data == null) {
                return;
            }
            // The position can be NO_POSITION if the holder was detached during an update, and it
            // is passed to the listener as it is.
            int position = getAdapterPosition();

            if (data.containsKey("new_func_id")) {
                VideoEditTabFactory.NewFuncId id = (VideoEditTabFactory.NewFuncId) data.get("new_func_id");
                VideoEditRedDotConfig.getInstance(AppContextHolder.getContext()).removeNewFunc(id);
                // Rebinding this row makes fillData read the config again and hide the red dot.
                notifyItemChanged(position);
            }

            if (mItemClickListener != null) {
                // "id" must be a non-null Integer; it, and not the position, is what identifies
                // the function to the listener.
                int funcId = (int) data.get("id");
                mItemClickListener.onTabItemClick(funcId, position, itemView);
            }
        }
    }

    public interface OnTabItemClickListener {
        void onTabItemClick(int id, int position, View view);
    }
}
