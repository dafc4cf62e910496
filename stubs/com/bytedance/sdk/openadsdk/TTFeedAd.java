// Stand-in for Pangle's TTFeedAd: a local feed ad (title, text, one picture); it shows as soon
// as it is bound and clicks on the bound views are reported.
package com.bytedance.sdk.openadsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTFeedAd implements TTNativeAd {
    private final String codeId;

    TTFeedAd(String codeId) {
        this.codeId = codeId;
    }

    public String getTitle() { return "Ad " + codeId; }
    public String getDescription() { return "Sponsored"; }
    public List<TTImage> getImageList() { return Collections.singletonList(new TTImage("")); }
    public Bitmap getAdLogo() { return Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888); }
    public int getInteractionType() { return 3; }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        container.setOnClickListener(v -> listener.onAdClicked(v, TTFeedAd.this));
        for (View view : creativeViews) {
            view.setOnClickListener(v -> listener.onAdCreativeClick(v, TTFeedAd.this));
        }
        listener.onAdShow(this);
    }
}
