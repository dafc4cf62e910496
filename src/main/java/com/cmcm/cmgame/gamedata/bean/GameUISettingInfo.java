/*
 * Holds UI settings for the game list, read from JSON with camelCase keys that match the field
 * names: background, title and tab colors as ARGB ints, title and indicator sizes as floats, and
 * an autoHeight switch. Fields missing from the JSON keep their Java defaults.
 */
package com.cmcm.cmgame.gamedata.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 游戏列表UI配置信息
 *
 */
public class GameUISettingInfo {

    /**
     * 0xFFFFFFFF is opaque white as an Android ARGB color int, and it is the only non-zero default
     * in this class.
     */
    @SerializedName("background")
    private int background = 0xFFFFFFFF;

    /**
     * Unlike background, this field and the other color fields default to 0, which as an ARGB int
     * is fully transparent black.
     */
    @SerializedName("categoryTitleColor")
    private int categoryTitleColor;

    /**
     * Like tabIndicatorHeight and tabIndicatorCornerRadius, it defaults to 0f when the key is
     * missing, so callers that apply it directly get a zero size.
     */
    @SerializedName("categoryTitleSize")
    private float categoryTitleSize;

    @SerializedName("tabIndicatorColor")
    private int tabIndicatorColor;

    @SerializedName("tabIndicatorHeight")
    private float tabIndicatorHeight;

    @SerializedName("tabIndicatorCornerRadius")
    private float tabIndicatorCornerRadius;

    @SerializedName("tabTitleTextSelectColor")
    private int tabTitleTextSelectColor;

    @SerializedName("tabTitleTextNotSelectColor")
    private int tabTitleTextNotSelectColor;

    /**
     * Defaults to false when the key is missing.
     */
    @SerializedName("autoHeight")
    private boolean autoHeight; // 高度是否自适应

    /**
     * Gson uses this no-arg constructor, which is why the background initializer survives parsing.
     */
    public GameUISettingInfo() {

    }

    public int getCategoryTitleColor() {
        return categoryTitleColor;
    }

    public void setCategoryTitleColor(int categoryTitleColor) {
        this.categoryTitleColor = categoryTitleColor;
    }

    public float getCategoryTitleSize() {
        return categoryTitleSize;
    }

    public void setCategoryTitleSize(float categoryTitleSize) {
        this.categoryTitleSize = categoryTitleSize;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getTabIndicatorColor() {
        return tabIndicatorColor;
    }

    public void setTabIndicatorColor(int tabIndicatorColor) {
        this.tabIndicatorColor = tabIndicatorColor;
    }

    public float getTabIndicatorHeight() {
        return tabIndicatorHeight;
    }

    public void setTabIndicatorHeight(float tabIndicatorHeight) {
        this.tabIndicatorHeight = tabIndicatorHeight;
    }

    public float getTabIndicatorCornerRadius() {
        return tabIndicatorCornerRadius;
    }

    public void setTabIndicatorCornerRadius(float tabIndicatorCornerRadius) {
        this.tabIndicatorCornerRadius = tabIndicatorCornerRadius;
    }

    public int getTabTitleTextSelectColor() {
        return tabTitleTextSelectColor;
    }

    public void setTabTitleTextSelectColor(int tabTitleTextSelectColor) {
        this.tabTitleTextSelectColor = tabTitleTextSelectColor;
    }

    public int getTabTitleTextNotSelectColor() {
        return tabTitleTextNotSelectColor;
    }

    public void setTabTitleTextNotSelectColor(int tabTitleTextNotSelectColor) {
        this.tabTitleTextNotSelectColor = tabTitleTextNotSelectColor;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }
}
