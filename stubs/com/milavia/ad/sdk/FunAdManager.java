// Stand-in for the ad SDK's manager (com.milavia.ad.sdk, not served): loads fill at once from an
// in-memory inventory and shows a plain labelled view into the given container.
package com.milavia.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunAdManager {
    private static final FunAdManager INSTANCE = new FunAdManager();

    private final Map<String, h_2> loaded = new HashMap<>();
    private boolean fill = true;

    public static FunAdManager getInstance() {
        return INSTANCE;
    }

    /** Whether loads get an ad (true) or fail with "no fill". */
    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public void loadAd(Context context, g_2 request, AdLoadListener listener) {
        String sid = request == null ? null : request.a();
        if (!fill || sid == null) {
            if (listener != null) {
                listener.onError(sid);
            }
            return;
        }
        List<String> images = new ArrayList<>();
        images.add("http://127.0.0.1:9/" + sid + ".png");
        loaded.put(sid, new h_2(sid, "Ad " + sid, "Sponsored content", "http://127.0.0.1:9/" + sid + "_icon.png", images));
        if (listener != null) {
            listener.onAdLoaded(sid);
        }
    }

    public boolean isAdReady(String sid) {
        return loaded.containsKey(sid);
    }

    public h_2 getLoadedAd(String sid) {
        return loaded.get(sid);
    }

    /** Shows a loaded ad as a view in container; tapping it clicks, rewards and closes it. */
    public void showAd(Activity activity, ViewGroup container, final String sid, final FunAdCallback callback) {
        final h_2 ad = loaded.remove(sid);
        if (ad == null || container == null) {
            if (callback != null) {
                callback.onAdError(sid);
            }
            return;
        }
        final TextView view = new TextView(activity);
        view.setText(ad.getTitle());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextColor(Color.WHITE);
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAdClicked(sid);
                    callback.onRewardedVideo(sid);
                }
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (callback != null) {
                    callback.onAdClose(sid);
                }
            }
        });
        if (callback != null) {
            callback.onAdShow(sid);
        }
    }

    /** Shows a loaded native ad through the app's binder: the binder lays it out, clicks go to callback. */
    public void showAd(Activity activity, final String sid, final FunAdCallback callback, i binder) {
        h_2 ad = loaded.remove(sid);
        if (ad == null || binder == null) {
            if (callback != null) {
                callback.onAdError(sid);
            }
            return;
        }
        NativeAdContainer container = binder.b(ad);
        binder.a();
        List<View> clickViews = binder.b();
        if (clickViews != null) {
            for (View v : clickViews) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.onAdClicked(sid);
                        }
                    }
                });
            }
        }
        if (container != null && callback != null) {
            callback.onAdShow(sid);
        }
    }

    public void destroyAd(String sid) {
        loaded.remove(sid);
    }
}
