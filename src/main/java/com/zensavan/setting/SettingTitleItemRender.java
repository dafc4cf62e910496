/*
 * Base holder for every setting row: finds the title view once when it is built and binds only the
 * item's text, which subclasses extend or replace by overriding bind.
 */
package com.zensavan.setting;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.builder.ItemBuilder;

public class SettingTitleItemRender extends RecyclerView.ViewHolder {

    protected TextView titleView;

    public SettingTitleItemRender(final View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title);
    }

    public void bind(final ItemBuilder item) {
        titleView.setText(item.text);
    }
}
