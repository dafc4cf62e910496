/*
 * Binds card rows (view type 3) from a ButtonItemBuilder: the title text, an optional icon and the
 * row click listener.
 */
package com.zensavan.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.builder.ButtonItemBuilder;
import com.zensavan.builder.ItemBuilder;

public class SettingCardRender extends SettingTitleItemRender {
    private ImageView iconView;
    private TextView summaryView;

    public SettingCardRender(final View itemView) {
        super(itemView);

        summaryView = itemView.findViewById(R.id.setting_item_summary);
        iconView = itemView.findViewById(R.id.setting_card_icon);
    }

    @Override
    public void bind(ItemBuilder item) {
        ButtonItemBuilder builder = (ButtonItemBuilder) item;
        // The callback runs before any field is read, so changes it makes to the builder show up
        // in this bind.
        if (builder.callback != null) {
            builder.callback.apply(builder);
        }
        titleView.setText(builder.text);
        // A resId of 0 leaves the icon as it was, which on a recycled holder is the previous
        // card's icon.
        if (builder.resId != 0) {
            iconView.setImageResource(builder.resId);
        }
        itemView.setOnClickListener(builder.clickListener);
    }
}
