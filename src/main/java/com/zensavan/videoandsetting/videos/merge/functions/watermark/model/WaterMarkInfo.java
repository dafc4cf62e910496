/*
 * Stores a single flag for whether the user closed the watermark. update copies it, toString
 * renders it as two debug lines, and equality compares that flag alone.
 */
package com.zensavan.videoandsetting.videos.merge.functions.watermark.model;

public class WaterMarkInfo {

    public boolean userClose;
    public void update(WaterMarkInfo waterMarkInfo) {
        this.userClose = waterMarkInfo.userClose;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A closed mark renders as ">>WaterMarkInfo \n" followed by "userClose:true\n".
        builder.append(">>").append("WaterMarkInfo").append(" \n");
        builder.append("userClose").append(":").append(userClose).append("\n");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof WaterMarkInfo)){
            return false;
        }
        WaterMarkInfo info = (WaterMarkInfo) obj;
        return this.userClose == info.userClose;
    }
}
