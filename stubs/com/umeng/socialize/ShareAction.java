// Stand-in for Umeng's ShareAction (not served). No share client (WeChat/QQ) exists here, so
// share() reports onStart and then onError for the chosen platform.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private BaseMediaObject media;
    private String text;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public BaseMediaObject getMedia() {
        return media;
    }

    public void share() {
        // With no callback set, this stub does nothing at all, while Umeng's share() still
        // launches the share.
        if (callback == null) {
            return;
        }
        callback.onStart(platform);
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            callback.onError(platform, new IllegalStateException("share client not installed: " + platform));
        } else {
            callback.onResult(platform);
        }
    }
}
