// Stand-in for the ad SDK's native-ad binder (the app lays out a loaded h_2 ad), not served.
package com.milavia.ad.sdk;

import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

public interface i {
    /** Container for a non-GDT native ad. */
    ViewGroup a(h_2 ad);

    /** Container for a GDT native ad. */
    NativeAdContainer b(h_2 ad);

    /** Views registered for impressions. */
    List<View> a();

    /** Views that take clicks. */
    List<View> b();
}
