/*
 * Divider row with item type and layout mode 0; spacing is a public field set directly.
 */
package com.zensavan.builder;

public class DividerItemBuilder extends ItemBuilder {
    protected DividerItemBuilder() {
        super(0, 0);
    }

    public int spacing;
}
