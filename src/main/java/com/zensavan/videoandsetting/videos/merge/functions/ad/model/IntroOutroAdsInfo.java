/*
 * Holds an intro/outro ad's enable flag, id, duration, and separate vertical and horizontal paths.
 * update copies every field from another instance, and equals compares all five fields.
 */
package com.zensavan.videoandsetting.videos.merge.functions.ad.model;

import android.text.TextUtils;

public class IntroOutroAdsInfo {

    public boolean isEnable;
    public long id;
    public long duration; // 片头片尾时长
    public String verticalPath;
    public String horizontalPath;

    /**
     * Reads every field from other directly, so other must be non-null.
     */
    public void update(IntroOutroAdsInfo other) {
        isEnable = other.isEnable;
        id = other.id;
        duration = other.duration;
        verticalPath = other.verticalPath;
        horizontalPath = other.horizontalPath;
    }

    /**
     * Two null paths match through TextUtils.equals, so instances that both lack a path still
     * compare equal when the other fields agree.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof IntroOutroAdsInfo) {
            IntroOutroAdsInfo target = (IntroOutroAdsInfo)obj;
            return isEnable == target.isEnable
                    && id == target.id
                    && duration == target.duration
                    && TextUtils.equals(verticalPath, target.verticalPath)
                    && TextUtils.equals(horizontalPath, target.horizontalPath);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "IntroOutroAdsInfo{" +
                "isEnable=" + isEnable +
                "id=" + id +
                ", duration=" + duration +
                ", verticalPath='" + verticalPath + '\'' +
                ", horizontalPath='" + horizontalPath + '\'' +
                '}';
    }
}
