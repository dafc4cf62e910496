/*
 * Describes one tile in the share grid, either a receiving activity or the extra 'more' tile.
 * Targets sort by versionCode ascending, then lastUsed descending: flags 0 and 1 put the 0 first,
 * and equal flags with times 500 and 200 put 500 first.
 */
package com.zensavan.scene.share;

import android.graphics.drawable.Drawable;

public class ShareTarget implements Comparable {
    /**
     * 应用或者接收端的pkg
     */
    public String packageName;

    /**
     * 应用或者接收端的acitivity或者唯一标示
     */
    public String activityName;

    /**
     * 应用或者接收端的label
     */
    public String label;

    /**
     * 自定义应用或者接收端tag
     */
    public String appTag;

    /**
     * 应用或者接收端的iamge icon
     */
    public Drawable icon;

    /**
     * 是否是更多icon
     */
    public boolean moreItem;

    // sort order
    public long lastUsed;
    public int versionCode;

    @Override
    public int compareTo(Object another) {
        // The cast throws ClassCastException for anything that is not a ShareTarget.
        return compareRank((ShareTarget) another);
    }

    public int compareRank(ShareTarget target) {
        if (versionCode == target.versionCode) {
            if (lastUsed == target.lastUsed) {
                return 0;
            } else {
                return lastUsed > target.lastUsed ? -1 : 1;
            }
        } else {
            return versionCode < target.versionCode ? -1 : 1;
        }
    }
}
