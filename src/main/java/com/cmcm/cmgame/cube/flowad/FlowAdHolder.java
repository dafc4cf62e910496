/*
 * Shows one ad inside a list row of the game cube. The constructor reads two ad unit ids from
 * GameConfigs and collapses the row. When the presenter calls loadAd, a template (express) ad is
 * requested if an express id is configured, otherwise a native feed ad, and the loader's callback
 * binds the returned ad. A bound ad expands the row to full width and wrap-content height, while a
 * null ad, a bind exception or a dislike choice collapses it again. A CubeViewManager listener,
 * registered in bind and removed in unbind, marks the express ad for re-rendering.
 */
package com.cmcm.cmgame.cube.flowad;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.ad.DislikeDialog;
import com.cmcm.cmgame.ad.ExpressAdLoader;
import com.cmcm.cmgame.ad.FeedAdLoader;
import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.view.cubeview.CubeViewManager;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.holder.CubeItemHolder;
import com.cmcm.cmgame.report.TemplateReport;
import com.cmcm.cmgame.utils.AdReporter;
import com.cmcm.cmgame.utils.AppContext;

import java.util.ArrayList;
import java.util.List;

public class FlowAdHolder extends CubeItemHolder implements FlowAdView {

    private static final String TAG = "gamesdk_listAd";

    private ViewGroup container;
    private FrameLayout adContainer;

    private String expressId;
    private String feedId;

    private View adView;
    private ImageView imageView;
    private ImageView logoView;
    private TextView descView;
    private TextView titleView;

    /**
     * Set by the cube listener whenever the cube view reports a non-zero state. The next express
     * onAdShow then calls render() once more and clears it.
     */
    private boolean pendingRender = false;

    public FlowAdHolder(View itemView) {
        super(itemView);

        // Both ids are read once per holder. If both are empty, loadAndShowAd only logs and keeps
        // the row collapsed.
        feedId = GameConfigs.getGameListFeedId();
        expressId = GameConfigs.getGameListExpressFeedId();

        initViews();
    }

    @Override
    public FlowAdPresenter createPresenter() {
        return new FlowAdPresenter(this);
    }

    @Override
    public void bind(CubeLayoutInfo cubeLayoutInfo, CubeContainer cubeContainer, int stableId) {
        super.bind(cubeLayoutInfo, cubeContainer, stableId);
        // Registers the listener that sets pendingRender; unbind is the matching call that removes
        // it.
        CubeViewManager.getInstance().register(cubeListener);
    }

    private void initViews() {
        container = itemView.findViewById(R.id.cmgame_sdk_content_layout);
        adContainer = itemView.findViewById(R.id.cmgame_sdk_ad_container);
        // Rows start at 0x0 and GONE, so nothing shows until an ad has actually been bound.
        hideContainer();
    }

    @Override
    public void loadAd(int position) {
        loadAndShowAd(position);
    }

    private void loadAndShowAd(final int position) {
        // No request is made when neither ad unit id is configured, and the row stays collapsed.
        if (TextUtils.isEmpty(feedId) && TextUtils.isEmpty(expressId)) {
            GameLog.warn(TAG, "loadAndShowAd error codeId is empty");
            hideContainer();
            return;
        }
        // A configured express id takes precedence: the feed loader runs only when GameConfigs
        // returns an empty express id.
        if (!TextUtils.isEmpty(GameConfigs.getGameListExpressFeedId())) {
            ExpressAdLoader.getInstance().load(position, new ExpressAdLoader.Callback() {
                @Override
                public void onAdLoaded(TTNativeExpressAd ad) {
                    bindExpressAd(ad, position);
                }
            });
        } else {
            FeedAdLoader.getInstance().load(position, new FeedAdLoader.Callback() {
                @Override
                public void onAdLoaded(TTFeedAd ad) {
                    bindNativeAd(ad, position);
                }
            });
        }
    }

    /**
     * 模版广告绑定
     */
    private void bindExpressAd(final TTNativeExpressAd ad, final int position) {
        // A null ad from the loader collapses the row and binds nothing.
        if (ad == null) {
            GameLog.error(TAG, "bindExpressFeedAd error ad is empty and mExpressFeedId: " + expressId);
            hideContainer();
            return;
        }
        try {
            // The listener is set before render() below, because the rendered ad view only reaches
            // the row through onRenderSuccess.
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    GameLog.info(TAG, "bindExpressFeedAd onAdClicked and position: " + position + " mExpressFeedId: " + expressId);
                    reportExpressAction((byte) 2);
                    AdReporter.report("", 12, 2);
                }

                @Override
                public void onAdShow(View view, int type) {
                    GameLog.info(TAG, "bindExpressFeedAd onAdShow and position: " + position + " mExpressFeedId: " + expressId);
                    // Re-renders once if a cube state change was seen since the last show.
                    // Clearing the flag keeps later shows from rendering again.
                    if (pendingRender) {
                        ad.render();
                        pendingRender = false;
                    }
                    // Action 1 is reported on show and action 2 on click, both against the express
                    // id.
                    reportExpressAction((byte) 1);
                    AdReporter.report("", 12, 1);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    GameLog.warn(TAG, "onRenderFail " + msg);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    GameLog.info(TAG, "bindExpressFeedAd onRenderSuccess and position: " + position + " mExpressFeedId: " + expressId);
                    // Replaces any ad view the recycled row held before, then expands the
                    // container. Until this callback runs, the row stays collapsed.
                    adContainer.removeAllViews();
                    adContainer.addView(view);
                    adContainer.setVisibility(View.VISIBLE);
                    showContainer();
                }
            });
            // Attaches the custom dislike dialog built from the ad's filter words before the ad is
            // rendered.
            setDislike(ad, true);
            ad.render();
            GameLog.info(TAG, "bindExpressFeedAd and position: " + position + " type: " + ad.getInteractionType() + " mExpressFeedId: " + expressId);
        } catch (Exception e) {
            Log.e(TAG, "Exception ", e);
            // On failure only the inner ad container is hidden; the outer container keeps its
            // current size and visibility.
            adContainer.setVisibility(View.GONE);
            GameLog.warn(TAG, "bindExpressFeedAd error and mExpressFeedId: " + expressId + " message: " + e.getMessage());
        }
    }

    /**
     * With custom true, a DislikeDialog listing the ad's filter words is attached and the method
     * returns; when there are no filter words, nothing is attached. Otherwise the ad's own dislike
     * flow is used, and the cast requires the container's context to be an Activity.
     */
    private void setDislike(TTNativeExpressAd feedAd, boolean custom) {
        if (custom) {
            List<FilterWord> words = feedAd.getFilterWords();
            if (words != null && !words.isEmpty()) {
                DislikeDialog dislikeDialog = new DislikeDialog(container.getContext(), words);
                dislikeDialog.setOnSelectListener(new DislikeDialog.OnSelectListener() {
                    @Override
                    public void onSelected(FilterWord filter) {
                        // Picking a reason removes the ad view, reports action 10 with the
                        // reason's name (empty if none) and collapses the row.
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                        }
                        String reason = "";
                        if (filter != null) {
                            reason = filter.getName();
                        }
                        reportTemplate((byte) 10, reason);
                        hideContainer();
                    }
                });
                feedAd.setDislikeDialog(dislikeDialog);
            }
            return;
        }
        feedAd.setDislikeCallback((Activity) container.getContext(), new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                reportTemplate((byte) 10, value);
                hideContainer();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 信息流广告绑定
     */
    public void bindNativeAd(TTFeedAd ad, final int position) {
        // As with express ads, a null feed ad collapses the row and binds nothing.
        if (ad == null) {
            GameLog.error(TAG, "bindNativeFeedAd error ad is empty and mFeedId: " + feedId);
            hideContainer();
            return;
        }
        // The feed layout is inflated once per holder and reused for later ads; its views are
        // refilled on each bind.
        if (adView == null) {
            inflateFeedView();
        }

        try {
            //此为开发者需要对应广告数据，绑定相关布局
            if (ad.getImageList() != null && !ad.getImageList().isEmpty() && !TextUtils.isEmpty(ad.getImageList().get(0).getImageUrl())) {
                ImageLoader2.load(AppContext.getContext(), ad.getImageList().get(0).getImageUrl(), imageView);
            }
            descView.setText(ad.getDescription());
            titleView.setText(ad.getTitle());
            logoView.setImageBitmap(ad.getAdLogo());

            // The image view is passed as both the clickable and the creative view list.
            // onAdClicked and onAdCreativeClick report the same click.
            List<View> iconList = new ArrayList<>();
            iconList.add(imageView);
            // adView may still be attached here from an earlier bind of this holder. Adding a view
            // that already has a parent throws IllegalStateException, so the container is emptied
            // first.
            adContainer.removeAllViews();
            adContainer.addView(adView);
            // Registers the whole content container for interaction; its events are reported
            // against the feed id and to AdReporter.
            ad.registerViewForInteraction(container, iconList, iconList, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                    GameLog.info(TAG, "onAdClicked and position: " + position + " mFeedId: " + feedId);
                    reportAction((byte) 2);
                    AdReporter.report("", 9, 2);
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
                    GameLog.info(TAG, "onAdCreativeClick and position: " + position + " mFeedId: " + feedId);
                    reportAction((byte) 2);
                    AdReporter.report("", 9, 2);
                }

                @Override
                public void onAdShow(TTNativeAd ttNativeAd) {
                    GameLog.info(TAG, "onAdShow and position: " + position + " mFeedId: " + feedId);
                    reportAction((byte) 1);
                    AdReporter.report("", 9, 1);
                }
            });

            showContainer();
            GameLog.info(TAG, "bindAd and pos: " + position + " type: " + ad.getInteractionType()
                    + " title: " + ad.getTitle() + " desc: " + ad.getDescription() + " url: "
                    + (ad.getImageList() != null && !ad.getImageList().isEmpty() ? ad.getImageList().get(0).getImageUrl() : null));
        } catch (Exception e) {
            // Any exception while filling the views or registering collapses the row.
            Log.e(TAG, "context", e);
            GameLog.warn(TAG, "bindAd error and mFeedId: " + feedId + " message: " + e.getMessage());
            hideContainer();
        }
    }

    /**
     * Restores full width and wrap-content height. setVisibility alone would not undo the 0x0 size
     * left by hideContainer.
     */
    private void showContainer() {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setVisibility(View.VISIBLE);
        container.setLayoutParams(layoutParams);
    }

    /**
     * Shrinks the row to 0x0 as well as making it GONE, and writes the params back so the size
     * change applies; showContainer reverses both.
     */
    private void hideContainer() {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.width = 0;
        container.setVisibility(View.GONE);
        container.setLayoutParams(layoutParams);
    }

    /**
     * 加载信息流广告布局
     */
    private void inflateFeedView() {
        // Inflated with a null parent, so the root's XML layout params are not applied. The view
        // is attached to adContainer later, in bindNativeAd.
        adView = LayoutInflater.from(adContainer.getContext()).inflate(R.layout.cmgame_sdk_native_feed_ad_layout, null);
        imageView = adView.findViewById(R.id.cmgame_sdk_flow_ad_image);
        logoView = adView.findViewById(R.id.cmgame_sdk_ad_logo);
        descView = adView.findViewById(R.id.cmgame_sdk_ad_desc);
        titleView = adView.findViewById(R.id.cmgame_sdk_ad_title);
    }

    private void reportAction(byte action) {
        // Reports a native feed action against the feed id with an empty reason; the fixed label
        // strings after it are passed through as given.
        new TemplateReport().report("", feedId, "", action, "\u6e38\u620f\u5217\u8868\u4fe1\u606f\u6d41", "\u6e38\u620f\u5217\u8868\u4fe1\u606f\u6d41", "\u4fe1\u606f\u6d41", "\u7a7f\u5c71\u7532");
    }

    private void reportExpressAction(byte action) {
        reportTemplate(action, "");
    }

    private void reportTemplate(byte action, String reason) {
        // Template reports use the express id. The dislike path passes the chosen reason; every
        // other action passes an empty one.
        new TemplateReport().report("", expressId, reason, action, "\u6e38\u620f\u5217\u8868\u4fe1\u606f\u6d41", "\u6e38\u620f\u5217\u8868\u4fe1\u606f\u6d41", "\u6a21\u677f\u4fe1\u606f\u6d41", "\u7a7f\u5c71\u7532");
    }

    @Override
    public void unbind() {
        // Pairs with the register call in bind.
        CubeViewManager.getInstance().unregister(cubeListener);
    }

    private CubeViewManager.CubeViewListener cubeListener = new CubeViewManager.CubeViewListener() {
        @Override
        public void onStateChanged(int state) {
            // Any non-zero state marks a pending render. State 0 leaves the flag as it is, so only
            // onAdShow clears it.
            if (state != 0) {
                pendingRender = true;
            }
        }
    };
}
