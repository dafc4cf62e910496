/*
 * Builder for a button row with layout mode 3. It holds text, icon resource, enabled state and
 * listeners as public fields for the renderer. Instances come from ItemBuilder.createButtonItem,
 * and setText routes to setButtonText.
 */
package com.zensavan.builder;

import android.view.View;

public class ButtonItemBuilder extends ItemBuilder {
    /**
     * No setter here; callers assign callback directly.
     */
    public ButtonCallback callback;
    public View.OnClickListener clickListener;
    /**
     * Starts false, so the button stays disabled unless setEnabled(true) is called.
     */
    public boolean enabled;
    public int resId;

    @Override
    public ItemBuilder setText(String text) {
        return setButtonText(text);
    }

    ButtonItemBuilder(int itemType) {
        super(itemType, 3);
    }

    public ButtonItemBuilder setButtonText(String buttonText) {
        this.text = buttonText;
        return this;
    }

    public ButtonItemBuilder setResId(int resId) {
        this.resId = resId;
        return this;
    }

    public ButtonItemBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ButtonItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
    public interface ButtonCallback{
        void apply(ButtonItemBuilder builder);
    }

}
