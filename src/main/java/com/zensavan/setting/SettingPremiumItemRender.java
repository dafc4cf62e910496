/*
 * Title render that also sets iconView from the item's spacing field, used as a drawable resource,
 * so the item must be a DividerItemBuilder.
 */
package com.zensavan.setting;

import android.widget.ImageView;

import com.zensavan.builder.DividerItemBuilder;
import com.zensavan.builder.ItemBuilder;

/**
 * premium item
 */
public class SettingPremiumItemRender extends SettingTitleItemRender {
    protected ImageView iconView;

    protected SettingPremiumItemRender() {
        super(null);
    }

    @Override
    public void bind(ItemBuilder item) {
        super.bind(item);
        iconView.setImageResource(((DividerItemBuilder)item).spacing);
    }
}
