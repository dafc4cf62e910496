/*
 * Feeds a RecyclerView with dialog entries, drawing each one either as a full-width title row or
 * as a plain selectable item. getItemViewType picks the row kind by comparing the entry title with
 * the durec_auto_recommend string. onCreateViewHolder then inflates the matching layout, and
 * onBindViewHolder sets the text, the highlight colour and the click forwarding. setData supplies
 * both the list and the Context used for string and colour lookups, so it must run before the
 * RecyclerView asks for view types or binds rows. Clicks reach the owner only through the listener
 * set with setOnItemClickListener.
 */
package com.zensavan.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * describe item can be in different layoutType
 * create  Adapter class
 */
public class DialogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private AdapterItemClickListener itemClickListener;
    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder. The two must
     * stay different, or title rows would inflate the item layout.
     */
    private int titleViewType = 1;
    private int itemViewType = 2;
    private List<DialogItem.DialogItemInfo> items = new ArrayList<>();

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        /**
         * The layout's own colours, saved once per holder. A recycled row that was drawn
         * highlighted can then be reset when it is bound to an unselected entry.
         */
        ColorStateList defaultColors;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            defaultColors = nameView.getTextColors();
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ColorStateList defaultColors;
        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_name);
            defaultColors = titleView.getTextColors();
        }
    }

    /**
     * Keeps the caller's list reference instead of making a copy, so later edits to that list show
     * up here after the next notify call.
     */
    public void setData(Context context, List<DialogItem.DialogItemInfo> itemInfos) {
        items = itemInfos;
        this.context = context;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //id for title item
        if (viewType == titleViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item_dialog_title_list, parent, false);
            return new TitleViewHolder(view);
        }
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item_dialog_list, parent, false);
            return new ItemViewHolder(view);
        }

        return super.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DialogItem.DialogItemInfo itemInfo = items.get(position);

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder vh = (ItemViewHolder) holder;
            vh.nameView.setText(itemInfo.title);
            // The selected colour is applied to a selected row; a non-selected row gets back
            // its layout's colour.
            if (DialogItem.DialogItemInfo.isSelected(itemInfo.state)) {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.color_31a4b0));
            } else {
                vh.nameView.setTextColor(vh.defaultColors);
            }
        } else if (holder instanceof TitleViewHolder) {
            final TitleViewHolder vh = (TitleViewHolder) holder;
            vh.titleView.setText(itemInfo.title);
            if (DialogItem.DialogItemInfo.isSelected(itemInfo.state)) {
                vh.titleView.setTextColor(context.getResources().getColor(R.color.color_31a4b0));
            } else {
                vh.titleView.setTextColor(vh.defaultColors);
            }
        }
        // Mirrors the selection onto the row view as well, so selector backgrounds in the layouts
        // can react to it.
        holder.itemView.setSelected(DialogItem.DialogItemInfo.isSelected(itemInfo.state));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the row was bound. A listener must be set
                // before any row is tapped, because the call is made without a null check.
                itemClickListener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        DialogItem.DialogItemInfo itemInfo = items.get(position);
        // A row becomes a title only when its text equals the localized durec_auto_recommend
        // string. Renaming that entry or translating the string differently turns the row into a
        // plain item.
        if(itemInfo.title.equals(context.getString(R.string.durec_auto_recommend))) {
            return titleViewType;
        } else {
            return itemViewType;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(AdapterItemClickListener listener) {
        itemClickListener = listener;
    }

    interface AdapterItemClickListener {
        void onItemClick(View view, int position);
    }
}
