/*
 * Abstract base for native ad views. Each constructor runs the superclass constructor, inflates
 * the subclass's layout into this view, then calls the initViews hook, so subclasses look up their
 * child views there. It also holds a shared callback object that subclasses pass when showing an
 * ad; its show, click, reward, close and error handlers all do nothing.
 */
package com.quick.gamebox.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

public abstract class BaseAdContainerView extends NativeAdContainer {
    private String tag = "BaseAdContainerView";
    protected FrameLayout frameLayout;
    protected ViewGroup adContainer;

    com.milavia.ad.sdk.FunAdCallback adListener = new com.milavia.ad.sdk.FunAdCallback() {
        @Override
        public void onAdShow(String adUnitId) {
        }
        @Override
        public void onAdClicked(String adUnitId) {
        }
        @Override
        public void onRewardedVideo(String adUnitId) {
        }
        @Override
        public void onAdClose(String adUnitId) {
        }
        @Override
        public void onAdError(String adUnitId) {
        }
    };

    public BaseAdContainerView(Context context) {
        super(context);
        // getLayoutId and initViews run inside the superclass constructor chain, before subclass
        // field initializers run, so they must not rely on subclass fields that get their values
        // from initializers.
        inflate(context, getLayoutId(), this);
        initViews(context);
    }

    public BaseAdContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, getLayoutId(), this);
        initViews(context);
    }

    public BaseAdContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, getLayoutId(), this);
        initViews(context);
    }

    protected void initViews(Context context) {
    }

    protected abstract int getLayoutId();
}
