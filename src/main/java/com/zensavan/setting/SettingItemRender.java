/*
 * Binds regular setting rows (view type 1) from a SwitchItemBuilder. The summary field fills the
 * subtitle view and the hint field fills the summary view, and each is hidden when null. enabled
 * chooses between a switch that the whole row toggles and a plain row click, visible shows the
 * arrow, and bold sets the divider insets.
 */
package com.zensavan.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.builder.ItemBuilder;
import com.zensavan.builder.SwitchItemBuilder;
import com.zensavan.util.DisplayUtils;
import com.zensavan.ui.DuSwitchButton;

public class SettingItemRender extends SettingTitleItemRender {
    TextView subtitleView;
    TextView summaryView;
    DuSwitchButton switchButton;
    ImageView arrowView;
    View dividerLine;

    public SettingItemRender(final View itemView) {
        super(itemView);
        subtitleView = itemView.findViewById(R.id.setting_item_subtitle);
        summaryView = itemView.findViewById(R.id.setting_item_summary);
        switchButton = itemView.findViewById(R.id.setting_item_switch);
        dividerLine = itemView.findViewById(R.id.setting_item_line);
        arrowView = itemView.findViewById(R.id.setting_item_right_arrow);
    }

    @Override
    public void bind(final ItemBuilder item) {
        final SwitchItemBuilder switchItem = (SwitchItemBuilder) item;
        // backgroundColor is passed as a resource id, not as a color value.
        itemView.setBackgroundResource(switchItem.backgroundColor);
        titleView.setText(switchItem.text);
        if (switchItem.summary == null) {
            // The view is hidden as GONE rather than given empty text, so a recycled holder never
            // shows the previous row's text.
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(switchItem.summary);
        }
        if (switchItem.hint == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(switchItem.hint);
        }

        if (switchItem.enabled) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(switchItem.checked);
            switchButton.setOnCheckedChangeListener(switchItem.checkedListener);
            switchButton.setClickInterceptor(switchItem.toggleListener);
            // A row tap goes to the switch first, then to the item's own click listener if there
            // is one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchButton.performClick();
                    if (switchItem.clickListener != null) {
                        switchItem.clickListener.onClick(v);
                    }
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            // Without a switch, the row click goes straight to clickListener, and a null listener
            // clears any listener set by an earlier bind.
            itemView.setOnClickListener(switchItem.clickListener);
        }

        if (switchItem.visible) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        // Layouts without a divider skip this step; where a divider exists, its parent must be a
        // RelativeLayout for the cast to work.
        if (dividerLine != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dividerLine.getLayoutParams();
            if (switchItem.bold) {
                params.setMargins(0, 0, 0, 0);
            } else {
                // Rows that are not bold get a 20 dp inset on both sides, while bold rows run the
                // divider edge to edge.
                params.setMargins(DisplayUtils.dpToPx(20), 0, DisplayUtils.dpToPx(20), 0);
            }
            dividerLine.setLayoutParams(params);
        }
    }

}
