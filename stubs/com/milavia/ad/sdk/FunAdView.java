// Stand-in for the ad SDK's ad container view (com.milavia.ad.sdk, not served): a FrameLayout.
package com.milavia.ad.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FunAdView extends FrameLayout {
    public FunAdView(Context context) {
        super(context);
    }

    public FunAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
