/*
 * Base of the row builders: a fixed item type and layout mode plus a text. Static factories create
 * plain, switch and button rows.
 */
package com.zensavan.builder;

public class ItemBuilder {
    public final int itemType;
    public final int layoutMode;

    public String text;

    protected ItemBuilder(int itemType, int layoutMode) {
        this.itemType = itemType;
        this.layoutMode = layoutMode;
    }

    public ItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public static ItemBuilder newItemBuilder(int itemType){
        return new ItemBuilder(itemType);
    }
    public static SwitchItemBuilder createSwitchItem(int itemType) {
        return new SwitchItemBuilder(itemType);
    }

    public static ButtonItemBuilder createButtonItem(int itemType) {
        return new ButtonItemBuilder(itemType);
    }

    /**
     * Plain items get layout mode 4, while subclasses pass their own through the protected
     * constructor: switch 1, button 3, text and divider 0.
     */
    private ItemBuilder(int itemType) {
        this.itemType = itemType;
        this.layoutMode = 4;
    }


}
