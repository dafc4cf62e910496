/*
 * Builder for a switch row with layout mode 1. It holds labels, state, colour and listeners as
 * public fields for the renderer. Instances come from ItemBuilder.createSwitchItem, and setText
 * routes to setSwitchText.
 */
package com.zensavan.builder;

import android.view.View;

import com.zensavan.R;
import com.zensavan.ui.DuSwitchButton;

public class SwitchItemBuilder extends ItemBuilder {
    public boolean enabled;
    public boolean checked;
    public int resId;
    public boolean bold;
    /**
     * No setter here, and it starts false until a caller assigns it.
     */
    public boolean visible;
    public String summary;
    public String hint;

    /**
     * Holds a color resource id, not a resolved color value.
     */
    public int backgroundColor=R.color.durec_white;
    public DuSwitchButton.OnCheckedChangeListener checkedListener;
    public View.OnClickListener clickListener;
    /**
     * No setter here; callers assign it directly.
     */
    public DuSwitchButton.ClickInterceptor toggleListener;

    @Override
    public ItemBuilder setText(String text) {
        return setSwitchText(text);
    }

    SwitchItemBuilder(int itemType) {
        super(itemType, 1);
    }

    public SwitchItemBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SwitchItemBuilder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchItemBuilder setResId(int resId) {
        this.resId = resId;
        return this;
    }

    public SwitchItemBuilder setSwitchText(String switchText) {
        this.text = switchText;
        return this;
    }

    public SwitchItemBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public SwitchItemBuilder setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public SwitchItemBuilder setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public SwitchItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Wraps the given listener so that each toggle also writes the new state into checked; a null
     * listener still gets the wrapper, which then only records the state.
     */
    public SwitchItemBuilder setCheckedListener(final DuSwitchButton.OnCheckedChangeListener listener) {
        this.checkedListener = new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onChecked(DuSwitchButton switchButton, boolean checked) {
                if (listener != null) {
                    listener.onChecked(switchButton, checked);
                }
                // Runs after the caller's listener, so inside that listener checked still holds
                // the old value: toggling on, it reads false there.
                SwitchItemBuilder.this.checked = checked;
            }
        };
        return this;
    }

}
