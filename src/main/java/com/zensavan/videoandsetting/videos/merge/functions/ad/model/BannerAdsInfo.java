/*
 * Holds one banner ad's enable flag, id and two image paths, one for portrait and one for
 * landscape, with in-place update and field-by-field equality.
 */
package com.zensavan.videoandsetting.videos.merge.functions.ad.model;

import android.text.TextUtils;

public class BannerAdsInfo {

    public boolean isEnable;
    public long id;
    public String portraitPath; // 竖版
    public String landscapePath; // 横版

    public void update(BannerAdsInfo other) {
        isEnable = other.isEnable;
        id = other.id;
        portraitPath = other.portraitPath;
        landscapePath = other.landscapePath;
    }

    /**
     * Equal only to another BannerAdsInfo with the same flag, the same id and matching paths.
     * TextUtils.equals treats two null paths as equal, and a null path against a non-null one as
     * different.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof BannerAdsInfo) {
            BannerAdsInfo target = (BannerAdsInfo) obj;
            return isEnable == target.isEnable
                    && id == target.id
                    && TextUtils.equals(portraitPath, target.portraitPath)
                    && TextUtils.equals(landscapePath, target.landscapePath);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "BannerAdsInfo{" +
                "isEnable=" + isEnable +
                ", id=" + id +
                ", portraitPath='" + portraitPath + '\'' +
                ", landscapePath='" + landscapePath + '\'' +
                '}';
    }
}
