/*
 * Feeds a RecyclerView of setting rows from a list of ItemBuilder objects that the caller owns.
 * Each item's layoutMode is its view type and picks one of four renders. The id map lets the
 * setters find an item, change its fields in place and refresh only its row. ItemOffsetDecoration
 * reads countCardItems from the attached adapter to pad card rows.
 */
package com.zensavan.setting;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.builder.ItemBuilder;
import com.zensavan.builder.SwitchItemBuilder;

import java.util.List;

public class RecoderSettingAdapter extends RecyclerView.Adapter {
    private List<ItemBuilder> items;
    /**
     * The setters look items up here and then find the row with items.indexOf, so the map should
     * hold the same objects as the list.
     */
    private SparseArray<ItemBuilder> itemsById;
    private LayoutInflater inflater;

    RecoderSettingAdapter(Context context, List<ItemBuilder> items, SparseArray<ItemBuilder> itemsById) {
        this.items = items;
        this.itemsById = itemsById;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createRender(parent, viewType);
    }

    /**
     * View types 1 to 4 map to the item, version, card and title renders, and any other value
     * throws. Every branch returns a SettingTitleItemRender subclass, which is what lets the cast
     * in onBindViewHolder hold.
     */
    public SettingTitleItemRender createRender(final ViewGroup parent, final int viewType) {
        SettingTitleItemRender result = null;
        View root = null;
        if (viewType == 1) {
            root = inflater.inflate(R.layout.durec_setting_item_layout, parent, false);
            result = new SettingItemRender(root);
        } else if (viewType == 2) {
            root = inflater.inflate(R.layout.durec_setting_item_version_layout, parent, false);
            result = new SettingVersionItemRender(root);
        } else if (viewType == 3) {
            root = inflater.inflate(R.layout.durec_setting_card_layout, parent, false);
            result = new SettingCardRender(root);
        } else if (viewType == 4) {
            root = inflater.inflate(R.layout.durec_setting_title_layout, parent, false);
            result = new SettingTitleItemRender(root);
        } else {
            throw new IllegalArgumentException("Unknown type: " + viewType);
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).layoutMode;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindRender((SettingTitleItemRender)holder, position);
    }

    public void bindRender(final SettingTitleItemRender holder, final int position) {
        // Each render casts the item to its own builder type, so an item's layoutMode must match
        // its builder class; type 3, for example, needs a ButtonItemBuilder.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        ItemOffsetDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Views with no adapter position, such as ones being removed, get no offsets.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int viewType = parent.getAdapter().getItemViewType(position);
            RecoderSettingAdapter adapter = (RecoderSettingAdapter) parent.getAdapter();
            // This is the index of the last card when the cards sit at the start of the list. With
            // spacing 16 and cards at 0, 1 and 2: row 0 gets top 16 and bottom 8, row 1 gets 8 and
            // 8, and row 2 gets 8 and 16, so each gap between cards is 16. A single card takes the
            // position 0 branch first.
            int cardCount = adapter.countCardItems() - 1;
            // only card items (type 3) get offsets
            if (viewType == 3) {
                if (position == 0) {
                    outRect.top = spacing;
                    outRect.bottom = spacing / 2;
                } else if (position == cardCount) {
                    outRect.top = spacing / 2;
                    outRect.bottom = spacing;
                } else {
                    outRect.top = spacing / 2;
                    outRect.bottom = spacing / 2;
                }
                outRect.left = outRect.right = spacing;
            }
        }
    }

    public int countCardItems() {
        int count = 0;
        for (ItemBuilder item : items) {
            if (item.layoutMode == 3) count++;
        }
        return count;
    }

    /**
     * Writes the item's hint field, which SettingItemRender shows in its summary view. An unknown
     * id is ignored, and an item that is not a SwitchItemBuilder fails the cast.
     */
    public void setItemSummary(int id, String summary) {
        ItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder)item).hint = summary;
        notifyItemChanged(items.indexOf(item));
    }

    /**
     * Writes the summary field, which SettingItemRender shows in its subtitle view.
     */
    public void setItemSubtitle(int id, String subtitle) {
        ItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder)item).summary = subtitle;
        notifyItemChanged(items.indexOf(item));
    }

    public void setItemChecked(int id, boolean checked) {
        ItemBuilder item = itemsById.get(id);
        if (item == null) {
            return;
        }
        ((SwitchItemBuilder)item).checked = checked;
        notifyItemChanged(items.indexOf(item));
    }

}
