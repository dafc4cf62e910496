package com.cmcm.cmgame.membership;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.cmcm.cmgame.utils.AppContext;

/**
 * What every SDK web page may call: the user id and the SDK version.
 */
public abstract class BaseGameJs {
    public abstract Activity getActivity();

    @JavascriptInterface
    public String getUid() {
        return Long.toString(AppContext.getUid());
    }

    @JavascriptInterface
    public String getSdkVersion() {
        return AppContext.getVersion();
    }
}
