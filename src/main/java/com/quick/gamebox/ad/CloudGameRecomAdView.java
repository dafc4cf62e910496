/*
 * Fills a game-style ad card (icon, name, description, play button and a media area) from an ad
 * object that FunAdManager supplies. A caller invokes showOrLoadAd: if the SDK already reports the
 * target ready, the ad is shown at once; otherwise it is loaded first, with start and success
 * events reported, and then shown. showAd hands FunAdManager an anonymous callback. Its overrides
 * call bindAdViews to copy the ad's text, icon and its video or first image into the views that
 * initViews looked up, and return the container and the lists of click targets. initViews must
 * have run before any show, since every later step reads the view fields it sets.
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

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.milavia.ad.sdk.h_2;
import com.milavia.ad.sdk.i;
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

public class CloudGameRecomAdView extends BaseAdContainerView {

    /**
     * Tag passed to Logger for the debug lines in bindAdViews.
     */
    private String logTag = "CloudGameRecomAdView";

    /**
     * Reused across shows: the callback clears and refills it on each request, so the same list
     * instance is handed out every time.
     */
    private List<View> clickableViews = new ArrayList<>();
    private List<View> playClickViews = new ArrayList<>();

    private ImageView gameIconView;   //游戏图标
    private TextView gameNameView;    //游戏名称
    private Button playButton;      //游戏按钮


    private RelativeLayout adContentLayout; //专门装广告

    private TextView videoTagView;  //广告描述
    private ImageView adImageView;  //普通广告图片时展示


    public CloudGameRecomAdView(Context context) {
        super(context);
    }

    public CloudGameRecomAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudGameRecomAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        clickableViews = new ArrayList<>();
        playClickViews = new ArrayList<>();
        adContainer = findViewById(R.id.ad_container);
        // This id comes from the SDK's own R class, not the app's. The layout must declare a view
        // with that id; otherwise the field stays null and bindAdViews throws a
        // NullPointerException when it clears the media area.
        adContentLayout = findViewById(com.milavia.ad.sdk.R.id.ad_content);
        gameIconView = findViewById(R.id.gameIcon);
        gameNameView = findViewById(R.id.game_name_text);
        playButton = findViewById(R.id.paly_text);

        videoTagView = findViewById(R.id.video_tag);
        adImageView = findViewById(R.id.ad_content_image);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_recom_game_ad;
    }


    /**
     * target names the ad slot for both the readiness check and the load request, and activity is
     * passed straight through to FunAdManager.
     */
    public void showOrLoadAd(final Activity activity, final String target) {
        if (FunAdManager.getInstance().isAdReady(target)) {
            showAd(activity, target);
        } else {
            // A request is built only when nothing is ready for target. The listener captures it,
            // so the success report sends the same sid as the start report.
            final g_2 request = new g_2.a_2().a(target).a();

            //自渲染加载事件上报
            try {
                JSONObject object = new JSONObject();
                // Concatenating with an empty string turns request.a() into text, and a null
                // becomes "null". JSONObject.put can throw JSONException; the catch swallows it so
                // that reporting never stops the load.
                object.put("sid", request.a() + "");
                EventReporter.getInstance().reportWithJson("KEY_AD_SELF_RENDERING_LOAD_START", object);
            } catch (Exception e) {
                //忽略上报异常
            }



            FunAdManager.getInstance().loadAd(activity, request, new AdLoadListener() {
                @Override
                public void onAdLoaded(String loadedId) {
                    //自渲染加载成功上报
                    try {
                        JSONObject object = new JSONObject();
                        object.put("sid", request.a() + "");
                        EventReporter.getInstance().reportWithJson("KEY_AD_SELF_RENDERING_LOAD_SUCC", object);
                    } catch (Exception e) {
                        //忽略上报异常
                    }
                    showAd(activity, target);
                }

                // A failed load does nothing here: no event is reported and the view keeps
                // whatever it showed before.
                @Override
                public void onError(String msg) {
                }

            });
        }

    }

    private void showAd(final Activity activity, final String target) {

        i callback = new i() {
            @Override
            public ViewGroup a(h_2 cachedAd) {

                // Binds before returning, so the container handed back already holds the ad's text
                // and media.
                bindAdViews(cachedAd);
                return adContainer;
            }

            @Override
            public NativeAdContainer b(h_2 cachedAd) {
                bindAdViews(cachedAd);
                // Returns this view itself, which the NativeAdContainer return type requires it to
                // be.
                return CloudGameRecomAdView.this;
            }

            @Override
            public List<View> a() {
                clickableViews.clear();
                clickableViews.add(adContainer);
                clickableViews.add(gameNameView);
                clickableViews.add(gameIconView);
                clickableViews.add(playButton);
                // removeAll with a singleton null list drops every null entry. For example, if the
                // layout lacks game_name_text, findViewById gave null and the four added views
                // shrink to three.
                clickableViews.removeAll(Collections.singletonList(null));
                return clickableViews;
            }

            @Override
            public List<View> b() {
                // Only the play button is offered here, although it is also in the general
                // clickable list.
                playClickViews.clear();
                playClickViews.add(playButton);
                playClickViews.removeAll(Collections.singletonList(null));
                return playClickViews;
            }
        };

        FunAdManager.getInstance().showAd(activity, target, adListener, callback);
        // After the show call, a view with two or more children loses its last one; with children
        // at indexes 0 and 1, index 1 is removed. Only one child goes per call.
        if (getChildCount() > 1){
            removeViewAt(getChildCount()-1);
        }

    }


    /**
     * 绑定广告渲染
     */
    private void bindAdViews(h_2 cachedAd) {
        String description = cachedAd.getDescription();
        String iconUrl = cachedAd.getIconUrl();
        String title = cachedAd.getTitle();

        List<String> imageUrls = cachedAd.getImageUrls();

        cachedAd.getInteractionType();
        View videoView = cachedAd.getVideoView();
        // Both debug lines are guarded, so ads without a video or without images log nothing and
        // never index an empty list.
        if (videoView != null)Logger.logDebug(logTag, "videoView is == " + videoView);
        if (imageUrls != null && imageUrls.size() > 0) Logger.logDebug(logTag, "imageUrls  is == " + imageUrls.get(0));

        //不管是否是视频广告，都转载一下这个信息
        //用Glide加载图标，带占位图和变换
        Glide.with(MyApplication.initMainProcess())
                .load(iconUrl)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.empty_drawable)
                .error(R.drawable.empty_drawable)
                .transform(new CenterCrop(),
                        new RoundedCorners(ScreenUtils.dpToPx(4)))
                .into(gameIconView);
        // The icon request above center-crops, then rounds the corners with a 4 dp radius
        // converted to pixels, caches the transformed result on disk, and shows empty_drawable
        // while loading or on failure. A null description or title leaves its TextView empty.
        videoTagView.setText(description);
        gameNameView.setText(title);


        // A video takes precedence over images. The static image is hidden and old children are
        // removed first, so a previous ad's media does not stack under the new video.
        if (videoView != null) {
            adImageView.setVisibility(GONE);
            adContentLayout.removeAllViews();
            adContentLayout.addView(videoView);
        } else {
            // Only the first URL is used. When an ad has neither a video nor images, none of the
            // media views change and the previous content stays.
            if (imageUrls != null && imageUrls.size() > 0) {
                adImageView.setVisibility(VISIBLE);
                adContentLayout.removeAllViews();

                Glide.with(MyApplication.initMainProcess())
                        .load(imageUrls.get(0))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.empty_drawable)
                        .error(R.drawable.empty_drawable)
                        .into(adImageView);
            }
        }
    }
}
