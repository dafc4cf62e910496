/*
 * Shows a native ad in a hot-game item layout and binds only the media area: a video view if the
 * ad has one, otherwise its first image. loadAndShow either shows a ready ad at once, or reports a
 * load-start event, loads the ad, reports success and shows it from the load callback. showAd
 * gives the manager a callback object that binds content and returns the containers. It also
 * returns a registered list holding the ad container and play button, and a clickable list holding
 * just the play button.
 */
package com.quick.gamebox.ad;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CloudGameHotAdView extends BaseAdContainerView {

    private String logTag = "CloudGameHotAdView";

    /**
     * These initializers run after the base constructor, so they replace the lists that initViews
     * created there with new empty ones. Both list overrides clear and refill the lists on each
     * call, so their starting contents do not matter.
     */
    private List<View> registeredViews = new ArrayList<>();
    private List<View> clickableViews = new ArrayList<>();

    public CloudGameHotAdView(Context context) {
        super(context);
    }

    public CloudGameHotAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudGameHotAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * These fields have no initializers, so the lookups made in initViews during the base
     * constructor are kept.
     */
    private ImageView contentImage;
    private Button playButton;
    private RelativeLayout contentContainer;


    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        registeredViews = new ArrayList<>();
        clickableViews = new ArrayList<>();
        adContainer = findViewById(R.id.ad_container);
        contentImage = findViewById(R.id.ad_content_image);
        // The content container id comes from the ad SDK's R, so the layout must declare that id
        // or contentContainer is null.
        contentContainer = findViewById(com.milavia.ad.sdk.R.id.ad_content);
        playButton = findViewById(R.id.text_app_play);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_cloud_game_hot_ad;
    }

    /**
     * Ready ads are shown at once. Otherwise start and success events are reported with sid set
     * from request.a(), and showAd runs from onAdLoaded. A failed load does nothing.
     */
    public void loadAndShow(Activity activity, String item) {
        if (com.milavia.ad.sdk.FunAdManager.getInstance().isAdReady(item)) {
            showAd(activity, item);
        } else {
            com.milavia.ad.sdk.g_2 request = new com.milavia.ad.sdk.g_2.a_2().a(item).a();

            // The report is wrapped so that a JSON or reporter exception cannot stop the load that
            // follows.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sid", request.a() + "");

                EventReporter.getInstance().reportWithJson("KEY_AD_SELF_RENDERING_LOAD_START", jsonObject);
            } catch (Exception ignored) {
            }
            com.milavia.ad.sdk.FunAdManager.getInstance().loadAd(activity, request, new com.milavia.ad.sdk.AdLoadListener() {
                @Override
                public void onAdLoaded(String adId) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sid", request.a() + "");

                        EventReporter.getInstance().reportWithJson("KEY_AD_SELF_RENDERING_LOAD_SUCC", jsonObject);
                    } catch (Exception ignored) {
                    }
                    showAd(activity, item);
                }

                @Override
                public void onError(String adUnitId) {
                }
            });
        }
    }

    private void showAd(Activity activity, String adUnitId) {
        // Both container overrides bind content first. The first returns ad_container and the
        // second returns this view.
        com.milavia.ad.sdk.i binder = new com.milavia.ad.sdk.i() {
            @Override
            public ViewGroup a(com.milavia.ad.sdk.h_2 cachedAd) {
                bindAdContent(cachedAd);
                return adContainer;
            }
            @Override
            public NativeAdContainer b(com.milavia.ad.sdk.h_2 cachedAd) {
                bindAdContent(cachedAd);
                return CloudGameHotAdView.this;
            }
            @Override
            public List<View> a() {
                // Both lists persist and are refilled on every call. Nulls are removed in case a
                // view is missing from the layout.
                registeredViews.clear();
                registeredViews.add(adContainer);
                registeredViews.add(playButton);
                registeredViews.removeAll(Collections.singletonList(null));

                return registeredViews;
            }
            @Override
            public List<View> b() {
                // Only the play button is returned as clickable. If the layout lacks it, the null
                // is removed and the list is empty.
                clickableViews.clear();
                clickableViews.add(playButton);
                clickableViews.removeAll(Collections.singletonList(null));
                return clickableViews;
            }
        };
        com.milavia.ad.sdk.FunAdManager.getInstance().showAd(activity, adUnitId, adListener, binder);
        // If more than one child remains after showAd, only the last child is removed.
        if (getChildCount()>1){
            removeViewAt(getChildCount()-1);
        }
    }

    /**
     * Only media is bound here, and the text and icon getters' results are not stored. For
     * example, an ad with a video and two image URLs shows the video and hides contentImage. An ad
     * with no video and an empty URL list leaves the media area unchanged.
     */
    private void bindAdContent(com.milavia.ad.sdk.h_2 cachedAd) {
        cachedAd.getDescription();
        cachedAd.getIconUrl();
        cachedAd.getTitle();
        List<String> imageUrls = cachedAd.getImageUrls();
        cachedAd.getInteractionType();
        View videoView = cachedAd.getVideoView();
        if (videoView!=null){
            Logger.logDebug(logTag, "videoView is == " +videoView);
        }

        if (imageUrls!=null && imageUrls.size()>0){
            Logger.logDebug(logTag, "imageUrls  is == " +imageUrls.get(0));
        }



        if (videoView!=null){
            contentImage.setVisibility(GONE);
            // Clearing first keeps repeated binds from stacking views in the container.
            contentContainer.removeAllViews();
            contentContainer.addView(videoView);
        }else if (imageUrls!=null && imageUrls.size()>0){
            contentImage.setVisibility(VISIBLE);
            contentContainer.removeAllViews();
            Glide.with(MyApplication.initMainProcess())
                    .load(imageUrls.get(0))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.empty_drawable)
                    .error(R.drawable.empty_drawable)
                    .into(contentImage);
        }
    }
}
