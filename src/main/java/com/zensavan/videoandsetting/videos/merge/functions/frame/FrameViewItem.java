/*
 * Describes one selectable frame overlay: its id, remote URLs for a thumbnail and for square,
 * portrait and landscape images, local file paths for those three shapes, and flags for a cancel
 * entry, premium and download state. equals compares the id, the cancel flag and the four URLs. It
 * ignores the file paths and both other flags, so an item compares equal whether or not its files
 * are present.
 */
package com.zensavan.videoandsetting.videos.merge.functions.frame;

import android.text.TextUtils;

public class FrameViewItem {

    public boolean isCancelItem;

    public long id;

    public String thumbPicUrl;

    public String squareUrl;

    public String portraitUrl;

    public String landscapeUrl;


    /**
     * FrameRender picks one of these by canvas shape and treats a null path or a missing file as a
     * lost resource.
     */
    public String squareFilePath;
    public String portraitFilePath;
    public String landscapeFilePath;

    public boolean isPremium;

    public boolean downloading;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FrameViewItem))
            return false;
        FrameViewItem item = (FrameViewItem) o;
        return id == item.id &&
                isCancelItem == item.isCancelItem &&
                TextUtils.equals(thumbPicUrl, item.thumbPicUrl) &&
                TextUtils.equals(squareUrl, item.squareUrl) &&
                TextUtils.equals(landscapeUrl, item.landscapeUrl) &&
                TextUtils.equals(portraitUrl, item.portraitUrl);
    }

    /**
     * A null argument is ignored and leaves every field unchanged. isPremium and downloading are
     * not copied, so they keep this instance's values.
     */
    public void update(FrameViewItem item) {
        if(item == null){
            return;
        }
        id = item.id;
        isCancelItem = item.isCancelItem;
        thumbPicUrl = item.thumbPicUrl;
        squareUrl = item.squareUrl;
        portraitUrl = item.portraitUrl;
        landscapeUrl = item.landscapeUrl;
        squareFilePath = item.squareFilePath;
        portraitFilePath = item.portraitFilePath;
        landscapeFilePath = item.landscapeFilePath;
    }

    /**
     * Prints one field per line; isPremium and downloading are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:").append(id).append("\n");
        builder.append("isCancelItem:").append(isCancelItem).append("\n");
        builder.append("thumbPicUrl:").append(thumbPicUrl).append("\n");
        builder.append("squareUrl:").append(squareUrl).append("\n");
        builder.append("portraitUrl:").append(portraitUrl).append("\n");
        builder.append("landscapeUrl:").append(landscapeUrl).append("\n");
        builder.append("squareFilePath:").append(squareFilePath).append("\n");
        builder.append("portraitFilePath:").append(portraitFilePath).append("\n");
        builder.append("landscapeFilePath:").append(landscapeFilePath);
        return builder.toString();
    }
}
