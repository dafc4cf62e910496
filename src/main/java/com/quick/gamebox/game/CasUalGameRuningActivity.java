/*
 * Shows a loading page that gets a casual game ready and then starts it, with an optional ad in
 * between. onCreate takes the app bean from the intent, or, for a push click, builds it from a
 * network response in loadAppBean; both paths then call launchGame. handleInstallState either goes
 * straight to the ad step or registers installListener with CasualGameManager and starts a
 * download. The download callbacks drive the progress ring, status text and wave animation until
 * onComplete reaches the same ad step. Each ad branch reaches startHubGame through its close,
 * error or load-failure callback, or directly when no ad can show. Errors show a toast and post
 * finishRunnable on the shared handler, and onDestroy removes both runnables and the listener.
 */
package com.quick.gamebox.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.milavia.ad.sdk.FunAdView;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.SplashManager;
import com.quick.gamebox.ad.CasualSplashAdController;
import com.quick.gamebox.ad.CasualVideoAdController;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.StringHolder;
import com.quick.gamebox.game.presenter.GamePresenter;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.AbiUtils;
import com.quick.gamebox.utils.ConstraintHelper;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.view.CircleImageView;
import com.quick.gamebox.view.CircularProgressView;
import com.quick.gamebox.view.WaveCircleHelper;
import com.quick.gamebox.view.WaveCircleView;
import com.tencent.mmkv.MMKV;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 休闲游戏运行Activity
 * <p>
 * 负责休闲游戏的下载安装、广告展示和游戏启动。
 * 支持外部启动和推送点击启动两种模式。
 * <p>
 * 广告加载策略：
 * 1. 视频广告（首选）
 * 2. 开屏广告（备选）
 * 3. 无广告 → 直接启动游戏
 */
public class CasUalGameRuningActivity extends BaseActivity<GamePresenter> implements GamePresenter.GameView {
    // ========== 常量定义 ==========
    /** 出错后关闭页面的延时时间（毫秒） */
    private static final long ERROR_TOAST_DELAY_MS = 2000;
    /** 加载状态-下载中 */
    private static final String LOADING_STATE_DOWNLOAD = "download";
    /** 加载状态-等待安装 */
    private static final String LOADING_STATE_WAIT = "wait";
    /** 加载状态-安装中 */
    private static final String LOADING_STATE_INSTALL = "install";
    /** 加载状态-打开游戏 */
    private static final String LOADING_STATE_OPEN = "open";

    // ========== UI 组件 ==========
    /** 进度条视图 */
    private CircularProgressView progressView;
    /** 游戏图标 */
    private CircleImageView iconView;
    /** 状态文本 */
    private TextView statusText;
    /** 水波效果视图 */
    private WaveCircleView waveView;
    /** 水波动画帮助类 */
    private WaveCircleHelper waveHelper;
    /** 提示文本 */
    private TextView loadingNoticeText;

    // ========== 广告视图 ==========
    /** 视频广告视图 */
    private FunAdView fullAdView;
    /** 开屏广告视图 */
    private FunAdView splashAdView;
    /** 应用数据Bean */
    private AppBean appBean;
    /** 是否完成 */
    private boolean isFinished = false;
    /** 状态码 */
    private int stateCode = 1;
    /** 是否启动成功 */
    private boolean launchSucceeded = true;
    /** 待处理包名 */
    private String pendingPkg = "";
    /** 是否从推送启动 */
    private boolean fromPush = false;

    // ========== 状态标志 ==========
    /** 组容器 */
    private ConstraintLayout groupLayout;
    /** 安装监听器 */
    private com.quick.gamebox.game.casual.CasualGameManager.CasualGameListener installListener;
    /** 加载页广告视图 */
    private FunAdView loadingAdView;
    /** 是否显示广告 */
    private boolean adShowing = false;
    /** 日志TAG */
    private String logTag = "CasUalGameRuningActivitylOG";

    // ========== Handler与Runnable ==========
    private Handler handler = new Handler();
    /**
     * Every delayed close, from the error paths and onPause, posts this one shared instance, so
     * the single removeCallbacks in onDestroy cancels all of them.
     */
    private Runnable finishRunnable = this::finishActivity;
    /**
     * Posted 5000 ms after each startHubGame call; it closes the page only if the launch call has
     * reported failure by then.
     */
    private Runnable errorRunnable = this::finishOnError;

    /**
     * 结束Activity
     */
    private void finishActivity() {
        finish();
    }

    /**
     * 错误处理
     */
    private void finishOnError() {
        // launchSucceeded starts true and is overwritten only by the background startDownloadTask
        // result. If that call is still running when the timer fires, the default true keeps the
        // page open.
        if (!launchSucceeded) {
            ToastUtils.showCustomToast(getString(R.string.runing_error));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // currentActivity on the object returned by initMainProcess is pointed at this page before
        // any view work starts.
        MyApplication.initMainProcess().currentActivity = this;
        StatusBarUtils.setup(this);
        setView(new GamePresenter(this));

        // 初始化视图
        bindViews();

        // 获取Intent数据
        Intent intent = getIntent();
        // The extras class loader is set to AppBean's loader so the parcelable extra can be
        // unmarshalled. If the extra is absent, appBean stays null, and launchGame turns that into
        // the error toast and a delayed close.
        intent.setExtrasClassLoader(AppBean.class.getClassLoader());
        appBean = (AppBean) intent.getParcelableExtra("appbean");

        String flag = intent.getStringExtra("jump_flag");
        // Only the exact flag jump_from_push_click selects the push path; isEmpty is checked first
        // so a missing flag never reaches equals. Any other flag falls through to launchGame with
        // the parcelable bean.
        if (!TextUtils.isEmpty(flag) && flag.equals("jump_from_push_click")) {
            // 从推送点击启动
            String pkg = intent.getStringExtra("push_gameid");
            if (!TextUtils.isEmpty(pkg)) {
                fromPush = true;
                loadAppBean(pkg);
            } else {
                // A push click without a game id sends no request: the toast is shown on the main
                // thread and the page closes after ERROR_TOAST_DELAY_MS, 2000 ms.
                ThreadUtils.getInstance().runOnMain(() -> showErrorToast());
                handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);
            }
            // The push path returns here, so launchGame runs only after the network
            // response has set appBean.
            return;
        }

        // 从外部启动
        launchGame();
    }

    /**
     * 显示错误Toast
     */
    private void showErrorToast() {
        ToastUtils.showCustomToast(getString(R.string.runing_error));
    }

    /**
     * 根据包名加载应用信息
     */
    private void loadAppBean(String pkg) {
        // The ct parameter is "64" when AbiUtils reports 64-bit support and "32" otherwise; it is
        // the only parameter sent.
        boolean is64Bit = AbiUtils.is64BitSupported();

        HashMap<String, String> params = new HashMap<>();
        params.put("ct", is64Bit ? "64" : "32");

        // The request path is "casual/" followed by the package, for example "casual/abc" for pkg
        // abc. The response body reaches the callback as an Object and is cast to String.
        RequestManager.getInstance(MyApplication.initMainProcess()).request(
                "casual/" + pkg,
                0,
                params,
                new RequestManager.ResponseCallback() {
                    @Override
                    public void onReqSuccess(Object response) {
                        handleResponse((String) response);
                    }

                    private void handleResponse(String responseText) {
                        Logger.logDebug(logTag, "getAppbeanFrompkg result is == " + responseText);

                        try {
                            // Only the result object is read. A missing result throws into the
                            // same catch as malformed text, so both end in the toast and the
                            // delayed close.
                            JSONObject jsonObject = new JSONObject(responseText).optJSONObject("result");
                            if (jsonObject == null) {
                                throw new JSONException("result missing");
                            }
                            // optString yields an empty string for any absent key, so a result
                            // lacking, say, apkUrl still builds a bean and reaches launchGame;
                            // only the result object itself is required.
                            String iconUrl = jsonObject.optString("iconUrl");
                            String downloadUrl = jsonObject.optString("apkUrl");
                            String appName = jsonObject.optString("name");
                            String packageName = jsonObject.optString("pkg");

                            // This local bean shadows the outer field, which is why the assignment
                            // below qualifies the field with CasUalGameRuningActivity.this.
                            AppBean appBean = new AppBean();
                            appBean.setApk_url(downloadUrl);
                            appBean.setIcon_url(iconUrl);
                            appBean.setName(appName);
                            appBean.setPkg(packageName);

                            // The outer field must be assigned before launchGame, which
                            // reads it.
                            CasUalGameRuningActivity.this.appBean = appBean;
                            launchGame();
                        } catch (JSONException e) {
                            // A JSONException prints its trace, shows the error toast and
                            // closes the page after 2 s.
                            e.printStackTrace();
                            ThreadUtils.getInstance().runOnMain(() -> showError());
                            handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);
                        }
                    }

                    private void showError() {
                        ToastUtils.showCustomToast(getString(R.string.runing_error));
                    }

                    @Override
                    public void onReqFailed(String error) {
                        // A failed request takes the same route as a bad response: the toast on
                        // the main thread, then finishRunnable after 2000 ms.
                        ThreadUtils.getInstance().runOnMain(() -> showError());
                        handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);
                    }
                }
        );
    }

    /**
     * 加载游戏数据，处理安装状态并发送相关事件
     */
    private void launchGame() {
        // A null bean stops here with a toast and a 2000 ms delayed close. No listener, event or
        // stored key is touched in that case, and notifyGameLaunch, which reads appBean unchecked,
        // is never reached.
        if (appBean == null) {
            ToastUtils.showCustomToast(getString(R.string.runing_error));
            handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);
            return;
        }

        if (appBean != null) {
            Logger.logDebug(logTag, "getappData is == " + appBean.getPkg());

            // handleInstallState runs first, so the download or the ad flow is already under way
            // when the use record, the icon load and the events below happen.
            handleInstallState();
            GameManager.getInstance(MyApplication.initMainProcess()).recordGameUse(appBean.getPkg());

            Logger.logDebug(logTag, "getAppData download url is == " + appBean.getApk_url());
            Glide.with(MyApplication.initMainProcess())
                    .load(appBean.getIcon_url())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(R.mipmap.queue_default_bg)
                    .transform(new Transformation[]{new CenterCrop(), new com.bumptech.glide.load.resource.bitmap.CircleCrop()})
                    .into(iconView);

            // 发送事件
            com.quick.gamebox.game.holder2.IntHolder event1 = new com.quick.gamebox.game.holder2.IntHolder();
            // The IntHolder carries the value 2, and the PackageEvent carries the game package.
            // Both go to EventBus's default bus, so any subscriber registered there receives them.
            event1.value = 2;
            EventBus.getDefault().post(event1);

            com.quick.gamebox.game.holder2.PackageEvent event2 = new com.quick.gamebox.game.holder2.PackageEvent();
            event2.pkg = appBean.getPkg();
            EventBus.getDefault().post(event2);

            // The package is kept in the default MMKV store under KEY_CASUAL_GAME_PLAY_PKG, so it
            // stays there after this page closes.
            MMKV.defaultMMKV().putString("KEY_CASUAL_GAME_PLAY_PKG", appBean.getPkg());
        }

        // The start time is stored in epoch milliseconds and is overwritten on every launch
        // attempt that passes the null guard.
        MMKV.defaultMMKV().putLong("KEY_CASUAL_START_TIME", System.currentTimeMillis());
        notifyGameLaunch();
    }

    /**
     * 通知游戏启动开始
     */
    private void notifyGameLaunch() {
        // Only launchGame calls this, after its null guard, so appBean is set here.
        // removeRecentComplete is called with the package before the StringHolder event posts that
        // same package.
        com.quick.gamebox.game.casual.CasualGameManager.getInstance().removeRecentComplete(appBean.getPkg());

        // 发送包名事件
        StringHolder runningHolder = new StringHolder();
        runningHolder.value = appBean.getPkg();
        EventBus.getDefault().post(runningHolder);
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        // Each id must exist in the content view. findViewById returns null for an id that is not
        // there, and the later setVisibility or setText calls on that field would throw.
        groupLayout = (ConstraintLayout) findViewById(R.id.casual_game_group);
        progressView = (CircularProgressView) findViewById(R.id.casual_game_progress);
        iconView = (CircleImageView) findViewById(R.id.casual_game_icon);
        statusText = (TextView) findViewById(R.id.casual_game_statue);
        waveView = (WaveCircleView) findViewById(R.id.casual_wave_view);
        loadingNoticeText = (TextView) findViewById(R.id.loding_text_notice);
        loadingAdView = (FunAdView) findViewById(R.id.loading_ad_view);
        fullAdView = (FunAdView) findViewById(R.id.full_ad_view);
        splashAdView = (FunAdView) findViewById(R.id.splash_ad_view);  // 开屏广告视图
    }

    /** 是否为首次进度回调 */
    boolean firstProgress = true;
    /** 是否已上报下载状态 */
    boolean isDownReportEvent = false;

    /**
     * 处理安装状态，决定直接打开还是开始下载
     */
    private void handleInstallState() {
        // Both flags are reset on every call. A new download therefore hides the wave on its first
        // progress callback and reports the download state exactly once.
        firstProgress = true;
        isDownReportEvent = false;
        // The boolean returned by this SDK call picks the branch below: true goes straight to the
        // opening look and the ad step, and false registers the listener and starts a download.
        boolean isReady = com.lorrodex.sdk.c_2.a(appBean.getPkg());
        appBean.isLoading();

        Glide.with(MyApplication.initMainProcess())
                .load(appBean.getIcon_url())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(R.mipmap.queue_default_bg)
                .transform(new Transformation[]{new CenterCrop(), new com.bumptech.glide.load.resource.bitmap.CircleCrop()})
                .into(iconView);

        Logger.logDebug(logTag, "getappData  installed == " + isReady);

        // In the ready branch the ring is hidden, the icon is set to 80 dp, the ad flow starts and
        // the open state is reported. This branch registers no listener, so no download callbacks
        // drive this page.
        if (isReady) {
            // 已安装，直接打开
            progressView.setVisibility(View.GONE);
            applyConstraintStep(80);
            showAdBeforeOpen(appBean.getPkg());
            statusText.setText("正在打开...");
            reportLoadingState(LOADING_STATE_OPEN);
            loadingAdView.setVisibility(View.INVISIBLE);
        } else {
            // 注册监听并开始下载
            if (installListener == null) {
                createInstallListener();
            }
            com.quick.gamebox.game.casual.CasualGameManager.getInstance().addListener(installListener);
            // Every view change in the listener callbacks is wrapped in runOnMain, so the manager
            // may invoke them from any thread.
            com.quick.gamebox.game.casual.CasualGameManager.getInstance().startDownload(appBean);
        }
    }

    /**
     * 创建安装监听器
     */
    private void createInstallListener() {
        installListener = new com.quick.gamebox.game.casual.CasualGameManager.CasualGameListener() {
            @Override
            public void onStart(AppBean appData) {
                Logger.logDebug(logTag, "install start");

                // Each callback first ignores events whose package differs from this page's
                // appBean, so only this game's download moves the UI.
                if (!appBean.getPkg().equals(appData.getPkg())) {
                    return;
                }

                // 上报事件
                EventReporter.getInstance().reportEvent("key_casual_game_download");

                // This second check skips the UI reset when the manager's current app is a
                // different package; a null current app lets it through. The download event above
                // is reported in either case.
                AppBean currentAppData = com.quick.gamebox.game.casual.CasualGameManager.getInstance().getCurrentApp();
                if (currentAppData != null && !appData.getPkg().equals(currentAppData.getPkg())) {
                    return;
                }

                ThreadUtils.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                        // While downloading, the icon is set to 55 dp; the opening, waiting and
                        // failed looks use 80 dp.
                        applyConstraintStep(55);

                        progressView.setProgress(0);
                        statusText.setText("0%");

                        if (waveHelper != null) {
                            waveHelper.cancel();
                        }
                    }
                });
            }

            @Override
            public void onProgress(AppBean appData) {
                Logger.logDebug(logTag, "progress" + appData.getProgress());
                if (!appBean.getPkg().equals(appData.getPkg())){
                    return;
                }
                ThreadUtils.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.VISIBLE);
                        loadingNoticeText.setVisibility(View.VISIBLE);

                        // Progress 85 is treated as the start of installing. Instead of showing
                        // 85, the ring animates to 99 over 20000 ms, with statusText passed along,
                        // and the install state is reported. Any other value, for example 40, sets
                        // the ring to 40 and the text to "40%".
                        if (appData.getProgress() == 85) {
                            progressView.setProgress(99, 20000L, statusText);
                            // 安装中
                            reportLoadingState(LOADING_STATE_INSTALL);
                        } else {
                            progressView.setProgress(appData.getProgress());
                            statusText.setText(appData.getProgress() + "%");

                            // 下载中
                            if (!isDownReportEvent) {
                                reportLoadingState(LOADING_STATE_DOWNLOAD);
                                isDownReportEvent = true;
                            }
                        }

                        // Only the first progress callback hides the wave, cancels its helper and
                        // applies the 55 dp size; later callbacks skip this block.
                        if (firstProgress) {
                            waveView.setVisibility(View.GONE);
                            applyConstraintStep(55);
                            if (waveHelper != null) {
                                waveHelper.cancel();
                            }
                            firstProgress = false;
                        }
                    }
                });
            }

            @Override
            public void onComplete(AppBean appData) {
                Logger.logDebug(logTag, "complete");
                if (!appBean.getPkg().equals(appData.getPkg())) {
                    return;
                }

                ThreadUtils.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                        loadingNoticeText.setVisibility(View.GONE);
                        applyConstraintStep(80);
                        statusText.setText("正在打开...");

                        // adShowing keeps completion from starting a second ad while one is on
                        // screen. The ready branch of handleInstallState and this completion are
                        // the two callers of showAdBeforeOpen.
                        if (!adShowing) {
                            showAdBeforeOpen(appBean.getPkg());
                        }

                        reportLoadingState(LOADING_STATE_OPEN);
                    }
                });
            }

            @Override
            public void onFail(AppBean appData) {
                // A failed download still switches the UI to the opening look. It then shows the
                // error toast and closes the page after 2000 ms; no ad or launch is attempted.
                Logger.logDebug(logTag, "appBean onFail ");
                if (!appBean.getPkg().equals(appData.getPkg())) {
                    return;
                }

                ThreadUtils.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                        applyConstraintStep(80);
                        statusText.setText("正在打开...");
                    }
                });

                ThreadUtils.getInstance().runOnMain(() -> showError());
                handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);
            }

            private void showError() {
                ToastUtils.showCustomToast(getString(R.string.runing_error));
            }

            @Override
            public void onWaiting(AppBean appData) {
                Logger.logDebug(logTag, "isWaite");
                if (!appBean.getPkg().equals(appData.getPkg())) {
                    return;
                }

                // The wait state is reported on the callback's own thread; only the wave and the
                // view changes move to the main thread. Each call creates a new WaveCircleHelper,
                // and only the latest one is kept for cancel.
                reportLoadingState(LOADING_STATE_WAIT);

                ThreadUtils.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        waveView.setVisibility(View.VISIBLE);
                        waveHelper = new WaveCircleHelper(waveView);
                        waveHelper.start();

                        progressView.setVisibility(View.GONE);
                        applyConstraintStep(80);
                        statusText.setText("正在努力加载资源...");
                    }
                });
            }
        };
    }

    /**
     * 上报加载状态
     */
    private void reportLoadingState(String state) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The report carries loadingState, one of download, wait, install or open, plus the
            // package, for example {"loadingState":"open","pkg":"abc"}, under the event
            // casual_game_loading_page_show.
            jsonObject.put("loadingState", state);
            jsonObject.put("pkg", appBean.getPkg());
            EventReporter.getInstance().reportWithJson("casual_game_loading_page_show", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在开始游戏前显示广告
     */
    private void showAdBeforeOpen(String pkg) {
        showAdOfType(pkg);
    }

    /**
     * 启动游戏
     */
    private void startHubGame(String pkg) {
            // startDownloadTask runs on a background thread, and its boolean is stored in
            // launchSucceeded, which finishOnError later reads.
            ThreadUtils.getInstance().runOnBackground(new Runnable() {
                @Override
                public void run() {
                    launchSucceeded = com.quick.gamebox.game.casual.CasualGameManager.getInstance().startDownloadTask(pkg, new com.lorrodex.sdk.e_2() {
                        private void showError() {
                            ToastUtils.showCustomToast(getString(R.string.runing_error));
                        }

                        @Override
                        public void a(int errorCode, String errorMessage, String extraMessage, int extraCode) {
                            // The SDK error callback shows the toast and schedules the 2000 ms
                            // close. Only errorCode 1 also sends reportHubCrash, with errorMessage
                            // passed as the stack trace.
                            ThreadUtils.getInstance().runOnMain(() -> showError());
                            handler.postDelayed(finishRunnable, ERROR_TOAST_DELAY_MS);

                            if (errorCode == 1) {
                                reportHubCrash(pkg, errorMessage);
                            }
                        }
                    });

                }
            });

        // The 5000 ms check is posted on the main handler right away, whenever the background call
        // happens to finish.
        handler.postDelayed(errorRunnable, 5000);
    }

    /**
     * 上报宿主崩溃事件
     */
    private void reportHubCrash(String pkg, String stackTrace) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", pkg);
            jsonObject.put("stacktrace", stackTrace);
            EventReporter.getInstance().reportWithJson("report_hub_crash", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用约束步骤（调整图标大小）
     */
    private void applyConstraintStep(int sizeDp) {
        // The icon inside groupLayout gets the same width and height, converted from dp to pixels
        // through ScreenUtils, and the edit takes effect only at apply.
        ConstraintHelper.ConstraintEditor editor = new ConstraintHelper(groupLayout).edit();
        editor.constrainWidth(R.id.casual_game_icon, ScreenUtils.dpToPx(sizeDp));
        editor.constrainHeight(R.id.casual_game_icon, ScreenUtils.dpToPx(sizeDp));
        editor.apply();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_casual_running;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logDebug(logTag,"onPause"+adShowing);
        // Any pause without an ad on screen, such as the launched game coming to the front,
        // schedules a close 5000 ms later. Returning within that time does not cancel it; only
        // onDestroy removes it.
        if (!adShowing) {
            handler.postDelayed(finishRunnable, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(logTag,"onDestroy");
        if (waveHelper != null) {
            waveHelper.cancel();
        }

        // Removing both runnables stops the delayed close and the error check from running on a
        // destroyed page. Removing the listener stops later download callbacks from reaching this
        // page's views.
        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
            handler.removeCallbacks(errorRunnable);
        }
        com.quick.gamebox.game.casual.CasualGameManager.getInstance().removeListener(installListener);
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(logTag,"onBackPressed click");
        super.onBackPressed();
        // The listener is removed here as well as in onDestroy, so download callbacks stop as soon
        // as back is pressed.
        com.quick.gamebox.game.casual.CasualGameManager.getInstance().removeListener(installListener);
        // NameHolder is posted only while share_guide_have_show_all is false, which is also its
        // default. A push-started page then opens the main activity through SplashManager.
        if (!MMKV.defaultMMKV().getBoolean("share_guide_have_show_all", false)) {
            EventBus.getDefault().post(new com.quick.gamebox.game.holder2.NameHolder());
        }
        if (fromPush) {
            SplashManager.getInstance().startMainActivity(this);
        }
    }

    // ==================== 广告相关方法 ====================

    /**
     * 根据广告类型展示不同的广告
     * <p>
     * 广告优先级：
     * 1. 视频广告（FullAd）- 最高优先级
     * 2. 开屏广告（SplashAd）- 次优先级
     * 3. 无广告 - 直接启动游戏
     */
    private void showAdOfType(String pkg) {
        Logger.logDebug(logTag,CasualVideoAdController.canShow()+"   "+CasualVideoAdController.isAdReady());

        // Video has priority: when CasualVideoAdController.canShow is true, the splash controller
        // is never consulted. A failed video load goes straight to startHubGame.
        if (CasualVideoAdController.canShow()) {
            // 视频广告已就绪则直接展示，否则加载完成后展示
            if (CasualVideoAdController.isAdReady()) {
                showFullAd(pkg);
            } else {
                CasualVideoAdController.preloadWithListener(this, new com.milavia.ad.sdk.AdLoadListener() {
                   @Override
                   public void onAdLoaded(String adUnitId) {
                       Logger.logDebug(logTag,"onAdLoaded");
                       showFullAd(pkg);
                   }

                   @Override
                   public void onError(String errorMsg) {
                       Logger.logDebug(logTag,"onError");
                       startHubGame(pkg);
                   }
               });
            }
            return;
        }

        // Splash is tried only when video cannot show, with the same pattern: show if ready,
        // otherwise preload and then show, or launch on a load error.
        if (CasualSplashAdController.canShow()) {
            if (CasualSplashAdController.isAdReady()) {
                showSplashAd(pkg);
                return;
            }
            CasualSplashAdController.preloadWithListener(this, new com.milavia.ad.sdk.AdLoadListener() {
               @Override
               public void onAdLoaded(String adUnitId) {
                   showSplashAd(pkg);
               }

               @Override
               public void onError(String errorMsg) {
                   startHubGame(pkg);
               }
           });
            return;
        }
        // 无广告，直接启动游戏
        startHubGame(pkg);
    }

    /**
     * 显示视频广告
     */
    private void showFullAd(String pkg) {
        // 显示视频广告视图
        fullAdView.setVisibility(View.VISIBLE);
        // adShowing is set before show is called, so an onPause caused by the ad itself does not
        // schedule the close; onAdShow sets it again.
        adShowing = true;

        CasualVideoAdController.show(this, fullAdView, new com.milavia.ad.sdk.FunAdCallback() {
            @Override
            public void onAdShow(String adUnitId) {
                adShowing = true;
            }

            @Override
            public void onAdError(String errorMsg) {
                adShowing = false;
                // Both error and close launch the game; the click and reward callbacks do nothing.
                startHubGame(pkg);
            }

            @Override
            public void onAdClose(String adUnitId) {
                adShowing = false;
                // 视频广告关闭后，启动游戏
               startHubGame(pkg);
            }

            @Override
            public void onAdClicked(String adUnitId) {
            }

            @Override
            public void onRewardedVideo(String adUnitId) {
            }
        });

    }

    /**
     * 显示开屏广告
     */
    private void showSplashAd(String pkg) {
        // 显示开屏广告视图
        splashAdView.setVisibility(View.VISIBLE);
        adShowing = true;
        CasualSplashAdController.show(this, splashAdView, new com.milavia.ad.sdk.FunAdCallback() {
            @Override
            public void onAdShow(String adUnitId) {
                adShowing = true;
            }

            @Override
            public void onAdError(String errorMsg) {
                Logger.logDebug(logTag,"splashononAdError");
                adShowing = false;
                startHubGame(pkg);
                // On both error and close, the splash view is hidden after startHubGame has been
                // called.
                splashAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClose(String adUnitId) {
                Logger.logDebug(logTag,"splashonAdClose");
                // 开屏广告关闭后，启动游戏
                adShowing = false;
                startHubGame(pkg);
                splashAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(String adUnitId) {
            }

            @Override
            public void onRewardedVideo(String adUnitId) {
            }
        });
    }
}
