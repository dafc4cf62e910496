/*
 * Aggregates an ad configuration: a master enable flag, identifying fields, and optional logo,
 * banner, intro/outro and video parts. update copies another instance into this one in place, so
 * references to this object and to its existing parts remain valid after a refresh.
 */
package com.zensavan.videoandsetting.videos.merge.functions.ad.model;

public class AdsInfo {
    public boolean isEnable;// 广告总开关

    public long adId;
    public String adSetName;
    public String adDesc;
    public String adSetType;

    public LogoAdsInfo logoAdsInfo;
    public BannerAdsInfo bannerAdsInfo;
    public IntroOutroAdsInfo introOutroAdsInfo;
    public VideoAdsInfo videoAdsInfo;

    /**
     * other must be non-null. Scalars and strings are assigned directly. Each part follows one
     * rule: if other has it, this object's part is reused or created and then filled by that
     * part's own update; if other lacks it, this part becomes null.
     */
    public void update(AdsInfo other) {
        isEnable = other.isEnable;
        adId = other.adId;
        adSetName = other.adSetName;
        adDesc = other.adDesc;
        adSetType = other.adSetType;
        if (other.logoAdsInfo != null) {
            if (logoAdsInfo == null) {
                logoAdsInfo = new LogoAdsInfo();
            }
            logoAdsInfo.update(other.logoAdsInfo);
        } else {
            logoAdsInfo = null;
        }
        if (other.bannerAdsInfo != null) {
            if (bannerAdsInfo == null) {
                bannerAdsInfo = new BannerAdsInfo();
            }
            bannerAdsInfo.update(other.bannerAdsInfo);
        } else {
            bannerAdsInfo = null;
        }

        if (other.introOutroAdsInfo != null) {
            if (introOutroAdsInfo == null) {
                introOutroAdsInfo = new IntroOutroAdsInfo();
            }
            introOutroAdsInfo.update(other.introOutroAdsInfo);
        } else {
            introOutroAdsInfo = null;
        }

        if (other.videoAdsInfo != null) {
            if (videoAdsInfo == null) {
                videoAdsInfo = new VideoAdsInfo();
            }
            videoAdsInfo.update(other.videoAdsInfo);
        } else {
            videoAdsInfo = null;
        }
    }

    @Override
    public String toString() {
        return "AdsInfo{" +
                "isEnable=" + isEnable +
                ", adId=" + adId +
                ", adSetName=" + adSetName +
                ", adDesc=" + adDesc +
                ", adSetType=" + adSetType +
                ", logoAdsInfo=" + logoAdsInfo +
                ", bannerAdsInfo=" + bannerAdsInfo +
                ", introOutroAdsInfo=" + introOutroAdsInfo +
                ", videoAdsInfo=" + videoAdsInfo +
                '}';
    }
}
