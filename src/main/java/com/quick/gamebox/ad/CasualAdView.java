/*
 * Shows a self-rendered native ad with a title, a description, an icon and either a video or the
 * first image. loadAndShow shows the ad at once when the manager reports it ready. Otherwise it
 * reports a load-start event, asks the manager to load the ad and shows it from the load callback.
 * showAd gives the manager a callback object whose overrides bind the ad data into this view's
 * children and return the containers and view lists. The lists and view fields are filled by
 * initViews, which the base constructor calls.
 */
package com.quick.gamebox.ad;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CasualAdView extends BaseAdContainerView {

    private String logTag = "CasualAdView";


    /**
     * registeredViews is refilled on each call of the first list override in showAd. Both lists
     * are created in initViews during the base constructor, and because they have no initializers
     * they keep those values afterwards.
     */
    private List<View> registeredViews;
    private List<View> clickableViews;

    public CasualAdView(Context context) {
        super(context);
    }

    public CasualAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CasualAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * These are assigned in initViews during the base constructor. They have no initializers, so
     * Java does not reset them after super() returns.
     */
    private TextView nameText;
    private TextView descText;
    private ImageView iconView;
    private ImageView contentImage;
    private Button playButton;
    private RelativeLayout contentContainer;


    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        registeredViews = new ArrayList<>();
        clickableViews = new ArrayList<>();
        adContainer = findViewById(R.id.ad_container);
        nameText = findViewById(R.id.casual_ad_name);
        descText = findViewById(R.id.casual_ad_desc);
        iconView = findViewById(R.id.casual_ad_icon);
        playButton = findViewById(R.id.casual_play_btn);
        contentImage = findViewById(R.id.ad_content_image);
        // The content container's id comes from the ad SDK's resources, not the app's R. If the
        // layout does not declare that id, contentContainer is null.
        contentContainer = findViewById(com.milavia.ad.sdk.R.id.ad_content);
        clickableViews.removeAll(Collections.singletonList(null));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_ad_casual;
    }

    /**
     * Shows the ad for the given unit id. If isAdReady(item) is true, showAd runs now. Otherwise a
     * request is built from item and showAd runs only after onAdLoaded. onError does nothing, so a
     * failed load leaves the view as it was inflated.
     */
    public void loadAndShow(Activity activity, String item) {
        if (com.milavia.ad.sdk.FunAdManager.getInstance().isAdReady(item)) {
            showAd(activity, item);
        } else {
            com.milavia.ad.sdk.g_2 request = new com.milavia.ad.sdk.g_2.a_2().a(item).a();

            // Reporting is wrapped so that a JSON or reporter exception cannot stop the load
            // below. The sid value is request.a() turned into a string.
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
                    // The ad is shown by the original item, not by the adId that the callback
                    // receives.
                    showAd(activity, item);
                }

                @Override
                public void onError(String adUnitId) {
                }
            });
        }
    }

    /**
     * Binding happens inside the callback object. Both container overrides call bindAdContent
     * before returning, so content is filled whichever one the manager calls. The first returns
     * the inner ad_container and the second returns this view itself.
     */
    private void showAd(Activity activity, String adUnitId) {
        com.milavia.ad.sdk.i binder = new com.milavia.ad.sdk.i() {
            @Override
            public ViewGroup a(com.milavia.ad.sdk.h_2 cachedAd) {
                bindAdContent(cachedAd);
                return adContainer;
            }
            @Override
            public NativeAdContainer b(com.milavia.ad.sdk.h_2 cachedAd) {
                bindAdContent(cachedAd);
                return CasualAdView.this;
            }
            @Override
            public List<View> a() {
                // registeredViews persists across calls and is refilled each time. Nulls are
                // removed because any of these views may be missing from the layout.
                registeredViews.clear();
                registeredViews.add(adContainer);
                registeredViews.add(nameText);
                registeredViews.add(contentContainer);
                registeredViews.add(playButton);
                registeredViews.add(iconView);
                registeredViews.add(descText);
                registeredViews.removeAll(Collections.singletonList(null));

                return registeredViews;
            }
            @Override
            public List<View> b() {
                return clickableViews;
            }
        };
        com.milavia.ad.sdk.FunAdManager.getInstance().showAd(activity, adUnitId, adListener, binder);
        // After showAd returns, if the view holds more than one child, only the last child is
        // removed. For example, with two children, index 1 is removed and index 0 stays.
        if (getChildCount()>1){
            removeViewAt(getChildCount()-1);
        }
    }

    /**
     * Fills the text and icon first, then the media area. A video takes priority over images. With
     * a video view, the image is hidden and the video replaces the container's children. Otherwise
     * the first image URL is loaded into contentImage. With neither, the media area keeps whatever
     * an earlier bind left.
     */
    private void bindAdContent(com.milavia.ad.sdk.h_2 cachedAd) {
        String desc = cachedAd.getDescription();
        String iconUrl = cachedAd.getIconUrl();
        String title = cachedAd.getTitle();
        List<String> imageUrls = cachedAd.getImageUrls();
        cachedAd.getInteractionType();
        View videoView = cachedAd.getVideoView();
        if (videoView!=null){
            Logger.logDebug(logTag, "videoView is == " +videoView);
        }

        if (imageUrls!=null && imageUrls.size()>0){
            Logger.logDebug(logTag, "imageUrls  is == " +imageUrls.get(0));
        }


        // The icon is center-cropped and given 4 dp rounded corners. The empty drawable is shown
        // while loading and on failure.
        Glide.with(MyApplication.initMainProcess())
                .load(iconUrl)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(4)))
                .into(iconView);
        descText.setText(desc);
        nameText.setText(title);
        if (videoView!=null){
            contentImage.setVisibility(GONE);
            // Children are removed before adding so that repeated binds do not stack video views.
            // addView throws if videoView still has a different parent.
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
