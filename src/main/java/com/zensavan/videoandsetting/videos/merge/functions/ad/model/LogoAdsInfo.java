/*
 * Holds a logo ad's enable flag, id, name and path, with in-place update and equality over all
 * four fields.
 */
package com.zensavan.videoandsetting.videos.merge.functions.ad.model;

import android.text.TextUtils;

public class LogoAdsInfo {

    public boolean isEnable;
    public long id;
    public String name;
    public String path;

    public void update(LogoAdsInfo other) {
        isEnable = other.isEnable;
        id = other.id;
        name = other.name;
        path = other.path;
    }

    /**
     * Name and path go through TextUtils.equals, which treats two nulls as equal. Any object that
     * is not a LogoAdsInfo, including null, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof LogoAdsInfo) {
            LogoAdsInfo target = (LogoAdsInfo) obj;
            return isEnable == target.isEnable
                    && id == target.id
                    && TextUtils.equals(path, target.path)
                    && TextUtils.equals(name, target.name);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "LogoAdsInfo{" +
                "isEnable=" + isEnable +
                "id=" + id +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
