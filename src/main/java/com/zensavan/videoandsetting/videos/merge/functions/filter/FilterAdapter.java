/*
 * Backs a horizontal list of filter choices, where position 0 always uses the head layout and
 * every other position uses the filter layout. The adapter holds the caller's list by reference
 * and keeps the selection as a single FilterType. Each row shows its selection marker when its
 * item's type equals that FilterType. Clicking any row stores that row's type, rebinds every row
 * and then tells the listener through onItemClick or onNoneClick.
 */
package com.zensavan.videoandsetting.videos.merge.functions.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.pelvalix.recorder.media.effect.preset.FilterType;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * These view-type ids only need to differ; getItemViewType picks one, and onCreateViewHolder
     * and onBindViewHolder branch on it.
     */
    private static final int ITEM_NORMAL = 2;
    private static final int ITEM_ADD = 1;
    private ArrayList<FilterItem> mFilterItems;
    private FilterType mSelectedFilterType;

    private OnFilterListener mListener;

    public FilterAdapter(ArrayList<FilterItem> filterItems) {
        mFilterItems = filterItems;
    }

    public void setListener(OnFilterListener listener) {
        mListener = listener;
    }

    /**
     * This does not refresh visible rows, so set it before binding or call a notify method
     * afterwards.
     */
    public void setSelectedFilterType(FilterType filterType) {
        mSelectedFilterType = filterType;
    }

    public FilterType getSelectedFilterType() {
        return mSelectedFilterType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_ADD) {
            return new HeadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_merge_filter_head_item_layout, parent, false));
        } else {
            return new FilterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_merge_filter_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on position 0 having been created as a HeadHolder and every other
        // position as a FilterHolder.
        if (getItemViewType(position) == ITEM_NORMAL) {
            ((FilterHolder)holder).fillData(mFilterItems.get(position));
        } else {
            ((HeadHolder)holder).fillData(mFilterItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mFilterItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_ADD : ITEM_NORMAL;
    }

    private class FilterHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private View selectedView;
        private TextView filterName;

        private FilterItem filterItem;

        private FilterHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.merge_filter_item_icon);
            selectedView = itemView.findViewById(R.id.merge_filter_selected_view);
            filterName = itemView.findViewById(R.id.merge_filter_name);

            itemView.setOnClickListener(v -> onItemClick());
        }

        private void onItemClick() {
            mSelectedFilterType = filterItem.filterType;
            // A full refresh is needed so the previously selected row hides its marker, not just
            // so the clicked row shows one.
            FilterAdapter.this.notifyDataSetChanged();

            if (mListener != null) {
                mListener.onItemClick(filterItem);
            }
        }

        public void fillData(FilterItem item) {
            filterItem = item;

            imageView.setImageResource(item.iconRes);
            filterName.setText(item.nameRes);
            // Before any selection the stored type is null, so any item whose filterType is null
            // shows as selected.
            selectedView.setVisibility(item.filterType == mSelectedFilterType ? View.VISIBLE : View.GONE);
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        private FilterItem filterItem;
        private View selectedView;

        private HeadHolder(View itemView) {
            super(itemView);
            selectedView = itemView.findViewById(R.id.merge_filter_selected_view);

            itemView.setOnClickListener(v -> onNoneClick());
        }

        private void onNoneClick() {
            // The head row selects its own item's type, so "none" is represented by whatever type
            // the item at position 0 carries.
            mSelectedFilterType = filterItem.filterType;
            FilterAdapter.this.notifyDataSetChanged();

            if (mListener != null) {
                mListener.onNoneClick();
            }
        }

        public void fillData(FilterItem item) {
            filterItem = item;
            selectedView.setVisibility(item.filterType == mSelectedFilterType ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnFilterListener {
        void onItemClick(FilterItem item);
        void onNoneClick();
    }
}
