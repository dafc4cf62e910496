// Stand-in for Umeng's UMShareAPI (not served): no share client is installed; authorizations are
// remembered in memory.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

public class UMShareAPI {
    private static UMShareAPI instance;
    private final Set<SHARE_MEDIA> installed = EnumSet.noneOf(SHARE_MEDIA.class);
    private final Set<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return platform != null && installed.contains(platform);
    }

    /**
     * An empty body here; Umeng's version passes the activity result on to the pending share or
     * authorization callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (!isInstall(activity, platform)) {
            listener.onError(platform, 0, new IllegalStateException("client not installed"));
            return;
        }
        authorized.add(platform);
        listener.onComplete(platform, 0, new HashMap<String, String>());
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (platform != null) {
            authorized.remove(platform);
        }
        listener.onComplete(platform, 1, new HashMap<String, String>());
    }
}
