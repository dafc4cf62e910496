/*
 * Binds the version row (view type 2) from a TextItemBuilder: the icon from level, the title and
 * version text (each hidden when null), an update mark driven by selected, and the row click
 * listener.
 */
package com.zensavan.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.builder.ItemBuilder;
import com.zensavan.builder.TextItemBuilder;

public class SettingVersionItemRender extends SettingTitleItemRender {
    ImageView iconView;
    TextView titleView2;
    TextView versionCodeView;
    View updateMark;

    public SettingVersionItemRender(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        // This uses the same id as the base titleView, so both fields point at one TextView.
        titleView2 = itemView.findViewById(R.id.setting_item_title);
        versionCodeView = itemView.findViewById(R.id.setting_item_version_code);
        updateMark = itemView.findViewById(R.id.setting_item_update_mark);
    }

    @Override
    public void bind(ItemBuilder item) {
        TextItemBuilder builder = (TextItemBuilder) item;
        // level is used directly as a drawable resource id.
        iconView.setImageResource(builder.level);
        if (builder.text == null) {
            titleView2.setVisibility(View.GONE);
        } else {
            titleView2.setVisibility(View.VISIBLE);
            titleView2.setText(builder.text);
        }
        if (builder.subtitle == null) {
            versionCodeView.setVisibility(View.GONE);
        } else {
            versionCodeView.setVisibility(View.VISIBLE);
            versionCodeView.setText(builder.subtitle);
        }
        updateMark.setVisibility((builder.selected) ? View.VISIBLE : View.GONE);
        // A null clickListener clears any listener left by an earlier bind.
        itemView.setOnClickListener(builder.clickListener);
    }
}
