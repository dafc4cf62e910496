/*
 * A zero-size placeholder view. When inflate is called with the hosting Activity, it swaps itself
 * in its parent for the inflated game list layout, keeping its slot, layout params and padding.
 * Style attributes read at construction are written into the UI settings object from
 * UiSettingsManager, which the list and tabs read later. inflate also starts account setup, member
 * refresh, a one-shot network receiver, an interaction ad and a pop-up dialog. When the inflated
 * list leaves the window, this view's onDetachedFromWindow runs to unregister the receiver,
 * destroy the ad and clear the static Activity.
 */
package com.cmcm.cmgame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.cmcm.cmgame.activity.ActivityHelper;
import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.common.view.cubeview.CubeView;
import com.cmcm.cmgame.core.ad.InteractionAd;
import com.cmcm.cmgame.gamedata.GameConfigs;
import com.cmcm.cmgame.gamedata.bean.CmGameAdConfig;
import com.cmcm.cmgame.gamedata.bean.GameUISettingInfo;
import com.cmcm.cmgame.magicdialog.MagicDialogManager;
import com.cmcm.cmgame.magicdialog.bean.PopConfig;
import com.cmcm.cmgame.membership.MemberInfoManager;
import com.cmcm.cmgame.membership.bean.MemberInfoRes;
import com.cmcm.cmgame.misc.ui.UiSettingsManager;
import com.cmcm.cmgame.utils.AdReporter;
import com.cmcm.cmgame.utils.DisplayUtils;
import com.cmcm.cmgame.utils.FirstPacketManager;
import com.cmcm.cmgame.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class GameView extends View {
    private static final String TAG = "gamesdk_GameView";
    private LayoutInflater inflater;
    /**
     * Held weakly; setVisibility forwards to it and throws once it has been collected.
     */
    private WeakReference<View> inflatedView;
    /**
     * Passed to the cube view in inflate; an empty or missing attribute gives "main".
     */
    private String scene = "main";

    /**
     * Non-null only while registered, so unregisterNetworkReceiver can be called any number of
     * times.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Static, so shared by every GameView. It is null until the first connectivity broadcast
     * stores that broadcast's state, and after that it is only ever set to true.
     */
    private static Boolean networkAvailable;

    /**
     * The Activity given to the latest inflate, exposed through getActivity and cleared on detach.
     * Being static, it is shared across instances.
     */
    private static Activity sActivity;

    /**
     * Created on the UI thread once the ad config allows it, then destroyed and cleared on detach.
     */
    private InteractionAd interactionAdView;

    public GameView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Kept for inflateLayout, which falls back to LayoutInflater.from if this is null.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // title style
        int title_text_color_default = Color.parseColor("#FF222222");
        float title_text_size_default = DisplayUtils.dp2px(getContext(), 13.0F);

        //tab style
        int tab_indicator_color_default = Color.parseColor("#FF2196F3");
        float tab_indicator_height_default = DisplayUtils.dp2px(getContext(), 3.0F);
        float tab_indicator_corner_radius_default = DisplayUtils.dp2px(getContext(), 1.5F);
        int title_text_select_color_default = Color.parseColor("#FF222222");
        int title_text_not_select_color_default = Color.parseColor("#FF888888");


        // Attribute values override the defaults above; for a missing attribute each getter
        // returns the default passed to it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameView, defStyle, 0);

        // Values are written into the object returned by UiSettingsManager, not into this view.
        // TabsPagerView and inflate read them back through the same getter.
        GameUISettingInfo settingInfo = UiSettingsManager.getSettingInfo();
        settingInfo.setCategoryTitleSize(a.getDimension(R.styleable.GameView_cmgame_category_title_text_size,
                title_text_size_default));
        settingInfo.setCategoryTitleColor(a.getColor(R.styleable.GameView_cmgame_category_title_text_color,
                title_text_color_default));
        // -1 marks no background, and inflate only applies a value that differs from -1.
        settingInfo.setBackground(a.getResourceId(R.styleable.GameView_cmgame_view_background, -1));

        //tab style
        settingInfo.setTabIndicatorColor(a.getColor(R.styleable.GameView_cmgame_tab_indicator_color,
                tab_indicator_color_default));
        settingInfo.setTabIndicatorHeight(a.getDimension(R.styleable.GameView_cmgame_tab_indicator_height,
                tab_indicator_height_default));
        settingInfo.setTabIndicatorCornerRadius(a.getDimension(R.styleable.GameView_cmgame_tab_indicator_cornerRadius,
                tab_indicator_corner_radius_default));
        settingInfo.setTabTitleTextSelectColor(a.getColor(R.styleable.GameView_cmgame_tab_title_text_select_color,
                title_text_select_color_default));
        settingInfo.setTabTitleTextNotSelectColor(a.getColor(R.styleable.GameView_cmgame_tab_title_text_not_select_color,
                title_text_not_select_color_default));

        String sceneStr = a.getString(R.styleable.GameView_cmgame_view_scene);
        setScene(sceneStr);

        //自动适配高度
        settingInfo.setAutoHeight(true);
        // recycle must come after the last read from the TypedArray.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as 0 by 0 so the placeholder takes no space before it is swapped out.
        setMeasuredDimension(0, 0);
    }

    // 占位视图，不绘制任何内容
    @Override
    protected void dispatchDraw(Canvas canvas) {
    }

    /**
     * draw and dispatchDraw are both empty, so nothing is ever rendered for the placeholder.
     */
    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * The new view takes the placeholder's child index and, when present, its layout params, so it
     * lands exactly where this view was declared. removeViewInLayout does not request a layout
     * itself; the addView that follows does.
     */
    private void replaceInParent(View view, ViewGroup parent) {
        final int index = parent.indexOfChild(this);
        parent.removeViewInLayout(this);

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            parent.addView(view, index, layoutParams);
        } else {
            parent.addView(view, index);
        }
    }

    /**
     * Visibility goes to the inflated view instead of this placeholder. Before inflate it has no
     * effect, and after the inflated view is collected it throws IllegalStateException.
     */
    @Override
    public void setVisibility(int visibility) {
        if (inflatedView != null) {
            View view = inflatedView.get();
            if (view != null) {
                view.setVisibility(visibility);
            } else {
                throw new IllegalStateException("setVisibility called on un-referenced view");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow: ");
        super.onDetachedFromWindow();
        //注销网络变化广播接收器
        unregisterNetworkReceiver();
        if (interactionAdView != null) {
            interactionAdView.destroy();
            interactionAdView = null;
        }
        sActivity = null;
    }

    private void setScene(String scene) {
        this.scene = TextUtils.isEmpty(scene) ? "main" : scene;
    }

    /**
     * The view must already have a ViewGroup parent, otherwise this throws IllegalStateException.
     * The Activity is also handed to the ad and the dialog.
     */
    public void inflate(final Activity activity) {
        sActivity = activity;
        Log.d(TAG, "inflate: ");
        final ViewParent viewParent = getParent();
        if (viewParent != null && viewParent instanceof ViewGroup) {
            // initAccount ignores repeat calls within five seconds, so inflating several views in
            // quick succession starts the account once.
            CmGameSdk.initAccount();
            MemberInfoManager.scheduleRefresh();
            int layoutId = R.layout.cmgame_sdk_game_classify_view;
            // 分类游戏列表
            final ViewGroup parent = (ViewGroup) viewParent;
            // Inflated without attaching because replaceInParent adds it at the placeholder's
            // index instead.
            final View view = inflateLayout(layoutId, parent);
            CubeView cubeView = view.findViewById(R.id.cmgame_sdk_cube_view);
            cubeView.loadScene(scene);
            GameUISettingInfo settingInfo = UiSettingsManager.getSettingInfo();
            int bg = settingInfo.getBackground();
            if (bg != -1) view.setBackgroundResource(bg);
            // The placeholder's padding is copied onto the list root so XML padding on the
            // GameView still applies.
            view.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            replaceInParent(view, parent);
            // this placeholder has left its parent, so the list view's detach is the one that releases
            view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    onDetachedFromWindow();
                }
            });

            inflatedView = new WeakReference<>(view);
            ActivityHelper.getInstance().prepare();
            FirstPacketManager.init(activity);
            // Registered after the swap, so if the placeholder was attached, its own detach during
            // replaceInParent finds no receiver to drop.
            registerNetworkReceiver();
            showInteractionAd(activity);
            showMagicDialog(activity);
        } else {
            throw new IllegalStateException("GameView must have a non-null ViewGroup viewParent");
        }
    }

    private void showMagicDialog(final Activity activity) {
        MagicDialogManager.getInstance().loadPopConfig(new MagicDialogManager.Callback<PopConfig>() {
            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onSuccess(PopConfig data) {
                MagicDialogManager.getInstance().showDialog(activity, "1");
            }
        });
    }

    /**
     * The ad is skipped when cached member info marks the user as VIP; with no cached info, the ad
     * path still runs.
     */
    private void showInteractionAd(final Activity activity) {
        MemberInfoRes cachedInfo = MemberInfoManager.getCachedInfo();
        if (cachedInfo != null && cachedInfo.isVip()) {
            GameLog.info(TAG, "showGameListExpressInteractionAd isvip");
            return;
        }
        AdReporter.loadAdConfig(new AdReporter.AdConfigCallback() {
            @Override
            public void onAdConfig(CmGameAdConfig adConfig) {
                // The switch defaults to true when absent, and an empty placement id also stops
                // the ad.
                boolean isOpenInteractionAd = AdReporter.getConfig(
                        "", "game_list_interad_switch", true, boolean.class);
                if (isOpenInteractionAd) {
                    final String gameListExpressInteractionId = GameConfigs.getGameListExpressInteractionId();
                    if (!TextUtils.isEmpty(gameListExpressInteractionId)) {
                        // The ad is built inside runOnUiThread because the thread of the config
                        // callback is not fixed here. The result is kept in a field so detach can
                        // destroy it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interactionAdView = new InteractionAd(activity);
                                interactionAdView.setListener(null);
                                interactionAdView.load(gameListExpressInteractionId);
                            }
                        });
                    }
                }
            }
        });
    }

    private View inflateLayout(int layoutId, ViewGroup parent) {
        LayoutInflater factory = inflater;
        if (factory == null) {
            factory = LayoutInflater.from(getContext());
        }
        return factory.inflate(layoutId, parent, false);
    }

    private void registerNetworkReceiver() {
        // 网络变化广播接收器
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);
                    GameLog.debug(TAG, "onReceive action: " + action + " isNetworkAvailable: " + isNetworkAvailable);
                    // The first broadcast seen while the static field is null records its own
                    // state, so a first reading of online never triggers a re-init.
                    if (networkAvailable == null) {
                        networkAvailable = isNetworkAvailable;
                    }
                    //断网重连时重新初始化账户
                    if (isNetworkAvailable) {
                        // Trace: a first broadcast that is offline stores false and keeps
                        // listening. A later online broadcast finds false, restarts the account
                        // session, stores true and unregisters. A first broadcast that is online
                        // stores true, skips the restart and unregisters.
                        if (!networkAvailable) {
                            CmGameSdk.initAccountInternal();
                            networkAvailable = true;
                        }
                        unregisterNetworkReceiver();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on this view's context; unregisterNetworkReceiver uses the same context.
        getContext().registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            GameLog.debug(TAG, "unregisterNetworkChangeReceiver");
            getContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
