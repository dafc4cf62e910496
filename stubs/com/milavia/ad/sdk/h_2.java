// Stand-in for the ad SDK's loaded native ad (texts, image urls, optional video view), not served.
package com.milavia.ad.sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
    private final String sid;
    String title;
    String description;
    String iconUrl;
    List<String> imageUrls = new ArrayList<>();
    View videoView;

    public h_2(String sid, String title, String description, String iconUrl, List<String> imageUrls) {
        this.sid = sid;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        if (imageUrls != null) {
            this.imageUrls = imageUrls;
        }
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    /** 1 = open a page (the only kind the stand-in serves). */
    public int getInteractionType() {
        return 1;
    }

    public View getVideoView() {
        return videoView;
    }

    public void setVideoView(View videoView) {
        this.videoView = videoView;
    }
}
