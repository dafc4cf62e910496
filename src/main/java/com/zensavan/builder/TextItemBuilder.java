/*
 * Text row builder with item type and layout mode 0. It holds title, subtitle, level, selection
 * and a click listener, and setText routes to setTitle.
 */
package com.zensavan.builder;

import android.view.View;

public class TextItemBuilder extends ItemBuilder {

    protected TextItemBuilder() {
        super(0, 0);
    }

    public String subtitle;
    public int level;
    public View.OnClickListener clickListener;
    public boolean selected;

    @Override
    public ItemBuilder setText(String text) {
        return setTitle(text);
    }

    public TextItemBuilder setTitle(String title) {
        this.text = title;
        return this;
    }
}
