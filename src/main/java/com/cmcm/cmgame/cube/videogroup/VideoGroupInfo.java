/*
 * Gson-mapped card data for a video-group row. It holds a scale string that the holder reads as
 * "width:height", and a list of tiles. Each tile carries background and icon image URLs, a title,
 * subtitle, button text and a launch target.
 */
package com.cmcm.cmgame.cube.videogroup;

import com.cmcm.cmgame.gamedata.bean.BaseCardDescInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoGroupInfo extends BaseCardDescInfo {

    /**
     * Ratio text such as "16:9"; a missing or non-numeric value leaves the tile ratio unset.
     */
    @SerializedName("scale")
    private String scale;

    @SerializedName("data")
    private List<VideoGroupInfo.VideoGroupItem> data;

    public String getScale() {
        return scale;
    }

    public List<VideoGroupInfo.VideoGroupItem> getData() {
        return data;
    }

    public static class VideoGroupItem{

        @SerializedName("background")
        private String background;

        @SerializedName("icon")
        private String icon;

        @SerializedName("title")
        private String title;

        @SerializedName("subtitle")
        private String subtitle;

        @SerializedName("button_text")
        private String buttonText;

        /**
         * Passed to GameLauncher on click, and used as the item id in both tile reports.
         */
        @SerializedName("target")
        private String target;

        public String getBackground() {
            return background;
        }

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getTarget() {
            return target;
        }
    }
}
