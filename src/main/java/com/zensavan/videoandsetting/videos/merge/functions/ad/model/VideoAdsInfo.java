/*
 * Holds a video ad's enable flag, id, interval and path, with in-place update and equality over
 * all four fields.
 */
package com.zensavan.videoandsetting.videos.merge.functions.ad.model;

import android.text.TextUtils;

public class VideoAdsInfo {

    public boolean isEnable;
    public long id;
    public long interval; // 时间间隔
    public String path;

    /**
     * Reads other directly, so callers must pass a non-null instance, as AdsInfo.update does.
     */
    public void update(VideoAdsInfo other) {
        isEnable = other.isEnable;
        id = other.id;
        interval = other.interval;
        path = other.path;
    }

    /**
     * Any object that is not a VideoAdsInfo, including null, is unequal. The path is compared with
     * TextUtils.equals, so two null paths match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof VideoAdsInfo) {
            VideoAdsInfo target = (VideoAdsInfo) obj;
            return isEnable == target.isEnable
                    && id == target.id
                    && TextUtils.equals(path, target.path)
                    && interval == target.interval;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "VideoAdsInfo{" +
                "isEnable=" + isEnable +
                "id=" + id +
                ", interval=" + interval +
                ", path='" + path + '\'' +
                '}';
    }
}
