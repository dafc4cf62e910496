/*
 * Holds three integer sizes that Gson fills from the JSON keys "width", "height" and "padding" and
 * exposes only through getters; a key missing from the JSON leaves its value at 0.
 */
package com.cmcm.cmgame.gamedata;

import com.google.gson.annotations.SerializedName;

/** Size of the loading native ad, in px. */
public class AdSizeConfig {
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("padding")
    private int padding;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPadding() { return padding; }
}
