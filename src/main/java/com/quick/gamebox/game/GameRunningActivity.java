/*
 * Runs one cloud-game session on a remote device and takes the user through loading, an optional
 * queue, play and exit. onCreate reads the game from the intent or looks it up by id, and
 * startLoading shows blurred artwork and requests a device through applyCloudDevice. The result
 * code picks one of three paths: direct play, a client-side countdown shown as a queue, or a
 * server queue whose rank updates come from QueueManager. While waiting, rewarded and patch ads
 * may play, and the adShown and queueSuccess flags decide whether onDeviceReady runs at once or
 * after the ad closes. During play, save data for some packages is restored and backed up by
 * sending key/value messages to a receiver on the device, and timeoutHandler ends each exchange
 * that gets no reply.
 */
package com.quick.gamebox.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.SplashManager;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.ad.LoadingAdController;
import com.quick.gamebox.ad.WattingExcitationAdController;
import com.quick.gamebox.ad.WattingQueueAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.dialog.LogHelper;
import com.quick.gamebox.game.hardware.SensorHelper;
import com.quick.gamebox.game.holder.WaitAdHolder;
import com.quick.gamebox.game.holder2.IntHolder;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.view.CountDownRingView;
import com.quick.gamebox.provider.SocksProvider;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.tabfragment.GameTestInnerRecordActivity;
import com.quick.gamebox.utils.AnalyticsTracker;
import com.quick.gamebox.utils.BitmapUtils;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.RandomUtils;
import com.quick.gamebox.utils.ScreenUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.view.CircleImageView;
import com.quick.gamebox.view.CircularProgressView;
import com.quick.gamebox.view.floatmenu.FloatWindow;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.MemberLevel;
import com.yd.elvetia.gameboxlib.QueueRankInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game running page
 */

public class GameRunningActivity extends Activity implements View.OnClickListener, APICallback, DeviceControl.PlayListener {

    /**
     * Keys and values of the key/value message protocol. Outgoing maps carry an action, package
     * and token under these keys and go to YUN_RECEIVER_PKG on the device; replies arriving in
     * onReceiveData are read under the VAL_* result, error and log keys.
     */
    private static String KEY_ACTION = "ACTION";
    private static String ACTION_BACKUP = "ACT_BACKUP";
    private static String ACTION_REVERT = "ACT_REVERT";
    private static String KEY_PKG = "VAL_PKG";
    private static String KEY_TOKEN = "VAL_TOKEN";
    private static String KEY_REVERT_TIMEOUT = "VAL_REVERT_TIMEOUT";
    private static String VAL_BACKUP_RESULT = "VAL_BACKUP_RESULT";
    private static String VAL_REVERT_RESULT = "VAL_REVERT_RESULT";
    private static String VAL_LOG_RESULT = "VAL_LOG_RESULT";
    private static String YUN_RECEIVER_PKG = "com.yun.receive";
    private static String VAL_REVERT_ERROR = "VAL_REVERT_ERROR";
    private static String VAL_BACKUP_ERROR = "VAL_BACKUP_ERROR";


    private FrameLayout playContainer;

    private FrameLayout loadingLayout;
    private TextView loadingTxt;
    private ImageView loadingBg;
    /**
     * Landscape copy of the loading background, rotated 90 degrees. It is created at most once, by
     * the Glide listener or by rotateLoadingBackground, whichever runs first, and is recycled in
     * applyBlurBackground and again in onDestroy behind an isRecycled check.
     */
    private Bitmap rotatedBitmap;
    private TextView timeoutTips;


    private View downloadArea;
    private CountDownRingView countDownRing;
    /**
     * Request code compared in onActivityResult; a result with this code re-requests a device only
     * after the queue was left through message 7.
     */
    private final int REQUEST_CODE_APPLY = 1002;

    FloatWindow floatWindow;

    private DeviceControl deviceControl;

    private SensorHelper sensorHelper;
    private CircularProgressView progressView;
    private GameInfo gameInfo;
    private CircleImageView gameIcon;
    private LinearLayout loadingGameLayout;
    private LinearLayout waitForAdLayout, waitQueueQuit;

    private TextView adWaitQueueNotice;
    private LinearLayout adClickView, adFinishView;
    private RelativeLayout loadingGroup;
    private FunAdView waitingAdView, fullAdView;
    private TextView freeButton;
    private TextView remainingText;
    /**
     * Gates the 40-second exit-queue message that onStop schedules.
     */
    private boolean stopTimerEnabled = false;
    private CountDownTimer queueCountDown;
    /**
     * Set by message 7 once the user has been dropped from the queue; onActivityResult uses it to
     * decide whether to apply for a device again.
     */
    private boolean queueExited = false;
    /**
     * Set when a restore or backup reply carries an error, so that a later "ok" in the same
     * exchange is not reported as a success. sendRevert's caller and sendBackup's callers reset it
     * to false.
     */
    private boolean restoreFailed = false;
    /**
     * Set when either timeout message fires; afterwards onReceiveData stops reporting success or
     * failure events, so a late reply is not counted twice.
     */
    private boolean timedOut = false;
    /**
     * Time at which the device became ready; zero means play never began, and onDestroy then skips
     * the running-time report.
     */
    private long loadEndTime = 0;
    /**
     * Set when the server queue view appears; reportQueueTime does nothing while it is zero, so
     * the countdown-only path never reports queue time.
     */
    private long queueStartTime = 0;
    /**
     * Both timeouts are overwritten in onCreate from MMKV, keeping 10 seconds as the fallback, and
     * set the delays of the timeout messages.
     */
    private int backupTimeoutSeconds = 10; // seconds, default 10
    private int revertTimeoutSeconds = 10; // seconds, default 10

    /**
     * Main-thread handler for UI events, keyed by message code: 2 shows the play-time countdown
     * with arg1 as the count, 3 fades the tip out, 4 stops the game, 5 shows the download bar, 7
     * exits the queue and 8 ends the queue wait. Its codes are separate from timeoutHandler's,
     * even where the numbers overlap.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can arrive after finish(); once the activity is finishing, every one is
            // dropped so views are not touched.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 2:// show count down
                    countDownRing.setVisibility(View.VISIBLE);
                    countDownRing.setCount(msg.arg1);
                    countDownRing.startCountDown();
                    // The tip fades in and then posts message 3 itself, so a single message 2
                    // shows the tip and later hides it.
                    showRemainTip(msg.arg1);
                    break;
                case 3: // hide count down
                    hideRemainTip();
                    break;

                case 4:
                    //timeout, stop game
                    if (deviceControl != null) {
                        deviceControl.stopGame();
                    }
                    break;
                case 5:
                    downloadArea.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    ToastUtils.showLongToastResId(R.string.have_exit_queue);
                    // Leaving the queue: the local flag, queue-time report and QueueManager state
                    // are cleared first, and only then are the queue views hidden.
                    inQueue = false;
                    reportQueueTime();
                    if (gameInfo != null && QueueManager.getInstance(GameRunningActivity.this).isQueuedFor(gameInfo)) {
                        QueueManager.getInstance(GameRunningActivity.this).resetQueueState();
                    }
                    progressView.setProgress(0);
                    waitForAdLayout.setVisibility(View.GONE);
                    waitQueueQuit.setVisibility(View.GONE);
                    // With the wait and quit views gone, the loading block is moved down to a
                    // fixed 260 dp top margin and its queue text is hidden.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingGameLayout.getLayoutParams();
                    params.topMargin = ScreenUtils.dpToPx(260);
                    loadingGameLayout.setLayoutParams(params);
                    loadingGameLayout.findViewById(R.id.loading_txt_queue).setVisibility(View.GONE);
                    WaitAdHolder.getInstance().release();
                    // Lets onActivityResult with REQUEST_CODE_APPLY start a new device request
                    // after this exit.
                    queueExited=true;
                    break;
                // Queue finished, sent from onQueueReset. The queue views and any open exit dialog
                // are closed, and queueSuccess is recorded so that an ad on screen can finish
                // first.
                case 8:
                    if (waitForAdLayout != null) {
                        waitForAdLayout.setVisibility(View.GONE);
                    }
                    adWaitQueueNotice.setVisibility(View.GONE);
                    waitQueueQuit.setVisibility(View.GONE);
                    inQueue = false;
                    reportQueueTime();
                    //关闭窗口
                    Dialog exitDialog = DialogUtils.getInstance().getExitDialog();
                    if (exitDialog != null && exitDialog.isShowing()) {
                        // The dialog may belong to an activity that is already finishing or
                        // destroyed; dismissing it then is skipped. A context that is not an
                        // Activity is dismissed directly.
                        Context context = ((ContextWrapper) exitDialog.getContext()).getBaseContext();
                        if (context instanceof Activity) {
                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                exitDialog.dismiss();
                            }
                        } else {
                            exitDialog.dismiss();
                        }
                    }
                    WaitAdHolder.getInstance().release();
                    queueSuccess = true;
                    // While an ad is on screen, onDeviceReady is left to onAdClose, which checks
                    // queueSuccess.
                    if (adShown) {

                    } else {
                        onDeviceReady();
                    }
                    // The accelerate prompt is no longer useful once the queue is done.
                    if (acceleratePromptTimer != null) {
                        acceleratePromptTimer.cancel();
                    }
                    break;
            }
        }
    };

    /**
     * Every code the SDK reports here is passed on to handleApiCode together with the message
     * text.
     */
    @Override
    public void onAPICallback(Object obj, int code) {
        handleApiCode((String) obj, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 8.0 rejects a fixed orientation on translucent or floating activities, so on
        // that level the manifest orientation is cleared through reflection before setContentView.
        if (Build.VERSION.SDK_INT == 26) {
            if (isTranslucent()) {
                forceUnspecifiedOrientation();
            }
        }

        // Reset so that a session which never reaches onDeviceReady reports no running time in
        // onDestroy.
        loadEndTime = 0;
        StatusBarUtils.setStatusBar(this);
        setContentView(R.layout.activity_cloudphone_running);

        Intent intent = getIntent();
        // The game may be absent here; the push path fills it in later through launchByGameId, and
        // startLoading finishes the activity if it is still null.
        gameInfo = (GameInfo) intent.getParcelableExtra("extra.game");
        SocksProvider.init(this);
        // SocksProvider is always initialised, but it is started only when needSocks accepts the
        // package; onDestroy stops it under the same check.
        if (gameInfo != null && needSocks(gameInfo.pkgName)) {
            SocksProvider.start(this);
        }
        bindViews();
        sensorHelper = new SensorHelper(this);
        launchTime = System.currentTimeMillis();
        // Timeouts for the revert and backup exchanges, read once per session.
        backupTimeoutSeconds = MMKV.defaultMMKV().getInt("cloudgame_backup_timeout", 10);
        revertTimeoutSeconds = MMKV.defaultMMKV().getInt("cloudgame_revert_timeout", 10);
        String openFlag = getIntent().getStringExtra("jump_flag");
        // A push click can carry only a game id. With an id the game is looked up first; without
        // one, loading goes ahead with whatever the intent held. fromPush makes finishGame and the
        // back dialog return to the main activity.
        if (!TextUtils.isEmpty(openFlag) && openFlag.equals("jump_from_push_click")) {
            Logger.logDebug("GameRunningActivity", "loading game from push");
            String game_id = getIntent().getStringExtra("push_gameid");
            if (!TextUtils.isEmpty(game_id)) {
                launchByGameId(game_id);
            } else {
                startLoading();
            }
            fromPush = true;
        } else {
            startLoading();
        }
    }

    /**
     * Turns a push game id into a GameInfo. A parse failure leaves result at 0, which is treated
     * the same as an id of 0, so "abc" and "0" both send the user back to the main activity and
     * end this screen.
     */
    private void launchByGameId(String game_id) {
        int result = 0;
        try {
            result = Integer.parseInt(game_id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (result == 0) {
                Logger.logDebug("GameRunningActivity", "gid NumberFormat is == 0 ");
                SplashManager.getInstance().startMainActivity(GameRunningActivity.this);
                ToastUtils.showToast("运行错误，请稍后重试");
                finishGame();
            } else {
                Logger.logDebug("GameRunningActivity", "gid NumberFormat is == " + result);
                int gameId = result;
                // queryGame runs on a background thread; the found game is handed back to the main
                // thread before startLoading touches any views.
                ThreadUtils.getInstance().runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        GameInfo info = GameBoxManager.getInstance(MyApplication.initMainProcess())
                                .queryGame(gameId);
                        if (info != null) {
                            Logger.logDebug("GameRunningActivity", "gamebox query game resut gamename == " + info.name);
                            ThreadUtils.getInstance().runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (info != null) {
                                        gameInfo = info;
                                        startLoading();
                                    }
                                }
                            });
                        } else {
                            //执行错误
                            ToastUtils.showToast("运行错误，请稍后重试");
                            // When the query returns null, this branch runs on the background
                            // thread.
                            SplashManager.getInstance().startMainActivity(GameRunningActivity.this);
                            finishGame();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the visible loading phase: background, icon, the device request and the use record.
     * Without a game it shows an error toast and finishes.
     */
    private void startLoading() {
        if (gameInfo != null) {
            // The icon URL is loaded twice: once center-cropped and heavily blurred as the
            // full-screen background, and once as-is for the round icon.
            Glide.with(MyApplication.initMainProcess())
                    .load(gameInfo.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(R.mipmap.queue_default_bg)
                    .transform(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new jp.wasabeef.glide.transformations.BlurTransformation(400)})
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target, boolean b) {
                            // Returning true stops Glide from applying an error result, so the
                            // placeholder stays on screen.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            // In landscape the drawable is shown rotated 90 degrees; rotatedBitmap
                            // is reused, so the rotation is done at most once per session. Both
                            // branches return true because the listener has set the image itself.
                            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                if (rotatedBitmap == null) {
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    rotatedBitmap = BitmapUtils.rotate(bitmap, 90.0F);
                                }
                                loadingBg.setImageBitmap(rotatedBitmap);
                            } else {
                                loadingBg.setImageDrawable(drawable);
                            }

                            return true;
                        }
                    }).into(loadingBg);
            Glide.with(this).load(gameInfo.iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().placeholder((Drawable) null).into(gameIcon);
            // Requesting the device right after the images means loading and device allocation run
            // at the same time.
            applyCloudDevice();
            GameManager.getInstance(MyApplication.initMainProcess()).recordGameUse(gameInfo.pkgName);
            // An IntHolder with value 1 is posted on the default EventBus for other screens to
            // pick up.
            IntHolder holder = new IntHolder();
            holder.value = 1;
            EventBus.getDefault().post(holder);
            EventReporter.getInstance().reportEvent("KEY_GAME_LOADING_SHOW");
        } else {
            ToastUtils.showToast("运行错误，请稍后重试");
            finishGame();
        }
    }

    /**
     * Looks up every view and sets up the free-queue button. The remaining-ad label and
     * adClickView show the controller's count and canShow state as they stand when the views are
     * bound.
     */
    private void bindViews() {
        loadingLayout = findViewById(R.id.loading_ll);
        loadingBg = findViewById(R.id.loading_bg);
        loadingTxt = findViewById(R.id.loading_txt);
        playContainer = findViewById(R.id.play_container);
        timeoutTips = findViewById(R.id.timeout_tips);
        downloadArea = findViewById(R.id.playing_download_area);
        countDownRing = findViewById(R.id.time_count);
        findViewById(R.id.playing_download_close).setOnClickListener(this);
        findViewById(R.id.playing_download).setOnClickListener(this);
        progressView = (CircularProgressView) findViewById(R.id.game_progress);
        gameIcon = (CircleImageView) findViewById(R.id.game_icon);
        loadingGameLayout = (LinearLayout) findViewById(R.id.loading_game);
        waitForAdLayout = (LinearLayout) findViewById(R.id.rl_wait_for_ad);
        adWaitQueueNotice = (TextView) findViewById(R.id.ad_wait_queue_notice);
        waitQueueQuit = (LinearLayout) findViewById(R.id.wait_queue_quit);
        loadingGroup = (RelativeLayout) findViewById(R.id.loadingGroup);
        fullAdView = (FunAdView) findViewById(R.id.full_ad_view);
        freeButton = (TextView) findViewById(R.id.free_btn);
        remainingText = (TextView) findViewById(R.id.temaining_tv);
        remainingText.setText(WattingExcitationAdController.getCount() + "次");
        adClickView = (LinearLayout) findViewById(R.id.ad_click_view);
        adFinishView = (LinearLayout) findViewById(R.id.ad_finish_view);
        if (WattingExcitationAdController.canShow()) {
            adClickView.setVisibility(View.VISIBLE);
        } else {
            adClickView.setVisibility(View.GONE);
        }
        waitingAdView = (FunAdView) findViewById(R.id.watting_ad_view);
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengEventReporter.onEventEnd(UmengEventReporter.EVENT_WAIT_QUEUE);
                UmengEventReporter.onEventStart(UmengEventReporter.EVENT_FREE_BUTTON);
                EventReporter.getInstance().reportEvent("key_watting_queue_btn_click");
                // Tracks the first free-button click across sessions; the MMKV flag is written
                // after the first report, so later clicks skip the tracker.
                if (!MMKV.defaultMMKV().getBoolean("key_freebt_isreport", false)) {
                    AnalyticsTracker.track("key_watting_queue_btn_click", DeviceUtils.getUniqueId(MyApplication.initMainProcess()));
                    MMKV.defaultMMKV().putBoolean("key_freebt_isreport", true);
                }
                if (WattingExcitationAdController.canShow()) {
                    //判断是否有广告，有则直接展示，没有则load之后再展示
                    boolean adReady = FunAdManager.getInstance().isAdReady("YOUR_AD_SLOT_ID");
                    if (adReady) {
                        showFullScreenAd();
                    } else {
                        WattingExcitationAdController.loadAd(GameRunningActivity.this, new AdLoadListener() {
                            @Override
                            public void onAdLoaded(String s) {
                                showFullScreenAd();
                            }

                            @Override
                            public void onError(String s) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Rewarded ads watched in this session; subtracted from
     * WattingExcitationAdController.getCount() to get the remaining views.
     */
    private int adWatchCount = 0;

    /**
     * Plays one rewarded ad in fullAdView. onAdShow and onAdClose move adShown so the queue
     * callbacks know whether to defer onDeviceReady, and onAdClose decides between entering the
     * game and returning to the queue.
     */
    private void showFullScreenAd() {
        WattingExcitationAdController.showAd(this, fullAdView, new FunAdCallback() {
            @Override
            public void onAdShow(String s) {
                // The patch ad is paused while the full-screen ad plays; onAdClose restarts it
                // when the user goes back to waiting.
                WattingQueueAdController.stopPatchQueue();
                adShown = true;
                adWatchCount++;
                // With a count of 3, the first show leaves 2; at the third show the remainder
                // reaches 0 and the button is swapped for the finished view.
                int adRemainTimes = WattingExcitationAdController.getCount() - adWatchCount;
                if (adRemainTimes <= 0) {
                    adClickView.setVisibility(View.GONE);
                    adFinishView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAdError(String s) {
                adShown = false;

            }

            @Override
            public void onAdClose(String s) {
                ToastUtils.showToastWithDuration("已成功观看 " + adWatchCount + " 次", Toast.LENGTH_SHORT);
                //观看激励广告次数上报
                EventReporter.getInstance().reportEvent("key_watting_queue_excitation_times");
                // For example, a count of 3 after two views sets the label to 1.
                remainingText.setText((WattingExcitationAdController.getCount() - adWatchCount) + "次");
                adShown = false;
                //当前广告播放次数已经播放完，直接登录游戏
                if ((WattingExcitationAdController.getCount() - adWatchCount) <= 0) {
                    // The last allowed view skips the wait when the countdown path is in use; on
                    // the server-queue path queueCountDown is null and the code below runs
                    // instead.
                    if (queueCountDown != null) {
                        queueCountDown.cancel();
                        onDeviceReady();
                        return;
                    }
                }

                Logger.logDebug("ADRefresher", queueSuccess + "");
                // The queue ended while the ad was playing, so the deferred onDeviceReady runs now
                // and the flag is cleared.
                if (queueSuccess) {//队列成功且广告播放完成
                    onDeviceReady();
                    queueSuccess = false;
                } else {//继续队列的前提
                    if (gameInfo != null) {
                        //进入排队状态
                        if (QueueManager.getInstance(GameRunningActivity.this).isQueuedFor(gameInfo) &&
                                (WattingExcitationAdController.getCount() - adWatchCount) <= 0) { //判断条件是队列和广告次数
                            try {
                                EventReporter.getInstance().reportEvent("key_watting_queue_accelerate");
                                GameBoxManager.getInstance(GameRunningActivity.this).setMemberLevel(MemberLevel.VIP);
                                GameBoxManager.getInstance(GameRunningActivity.this).accelerateQueue(10);
                            } catch (Exception e) {

                            }
                        }

                        WattingQueueAdController.startPatchQueue(GameRunningActivity.this, waitingAdView);
                    }
                }
            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onRewardedVideo(String s) {

            }

        });
    }

    /**
     * Asks GameBoxManager for a cloud device and branches on the result code, which is handled on
     * the main thread. 1000 means a device was granted, 1003 means the user must queue, and any
     * other code shows an error and finishes after one second.
     */
    private void applyCloudDevice() {

        // The progress ring moves to 10 over 5 seconds while the request is in flight.
        progressView.setProgress(10, 5000, loadingTxt);
        if (gameInfo == null) {
            ToastUtils.showToast(getString(R.string.get_app_detail_fail));
            finishGame();
            return;
        }
        // Mock device info is added before the request; finishGame removes it again.
        GameManager.getInstance(MyApplication.initMainProcess()).addMockDeviceInfo(GameRunningActivity.this);
        GameBoxManager.getInstance(this).applyCloudDevice(gameInfo, true, new APICallback() {
            @Override
            public void onAPICallback(Object obj, final int code) {
                // deviceControl is stored on the SDK thread before the hop to the main thread, so
                // it is already set when handleApplyResult runs.
                deviceControl = (DeviceControl) obj;
                ThreadUtils.getInstance().runOnMain(() -> handleApplyResult(code));
            }


            private void handleApplyResult(int code) {
                if (code == 1000) {
                    EventReporter.getInstance().reportEvent("KEY_APPLY_DEVICE_SUCESS");
                    if (!isFinishing()) {
                        // When the MMKV switch is on, non-VIP users wait through a local countdown
                        // shown as a one-person queue; VIP users skip it. VIP means a positive
                        // vip_left_day value.
                        boolean canPlayByQueue = MMKV.defaultMMKV().getBoolean("KEY_COUNTDOWN_SW", false);
                        long vipEndTime = MMKV.defaultMMKV().decodeInt("vip_left_day");
                        boolean isVip = vipEndTime > 0 ? true : false;
                        if (canPlayByQueue && !isVip) {//vip用户直接登录
                            int server_time = MMKV.defaultMMKV().getInt("KEY_COUNTDOWN_TIME", 30);
                            // The progress animation lasts at least 4 seconds: a server time of 30
                            // gives 30000 ms, and a time of 2 gives 4000 ms, while the countdown
                            // itself still uses the raw 2 seconds.
                            int DEFAULT_TIME = 4;
                            if (server_time > DEFAULT_TIME) {
                                DEFAULT_TIME = server_time;
                            }
                            progressView.setProgress(90, DEFAULT_TIME * 1000, loadingTxt);
                            EventReporter.getInstance().reportEvent("KEY_GAME_QUEUE_FAKE_SHOW");
                            showQueueView();
                            adWaitQueueNotice.setText(String.format(getString(R.string.wait_queue_time), "1"));
                            // The countdown ticks every second but acts only in onFinish, where it
                            // marks the queue done and enters the game unless an ad is showing.
                            queueCountDown = new CountDownTimer(server_time * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    Logger.logDebug("ADRefresher", "onFinish  isQueueSuccess==" + queueSuccess + "isAdShow===" + adShown);
                                    queueSuccess = true;
                                    if (adShown) {

                                    } else {//广告未展示
                                        onDeviceReady();
                                    }
                                }
                            };
                            queueCountDown.start();
                        } else {
                            Logger.logDebug("ADRefresher", " isQueueSuccess==" + queueSuccess + "isAdShow===" + adShown);
                            // Without the countdown, queueSuccess is set at once; an ad on screen
                            // defers onDeviceReady to onAdClose.
                            queueSuccess = true;
                            if (adShown) {

                            } else {

                                if (isVip) {
                                    ToastUtils.showLongToast(getString(R.string.vip_fast_notice));
                                }
                                onDeviceReady();
                            }

                        }
                    } else {
                        // The device was granted after the user left the screen, so it is stopped
                        // rather than left running.
                        deviceControl.stopGame();
                    }
                } else if (code == 1003) {
                    // Server queue: the queue view and rank callbacks start, and the accelerate
                    // prompt is armed.
                    Logger.logDebug("acceleratelog", "start waiting queue");
                    startQueue();
                    startAccelerateTimer();
                } else {
                    EventReporter.getInstance().reportEvent("KEY_APPLY_DEVICE_FAIL");
                    showErrorToast(code);
                    // The one-second delay gives the error toast time to appear before the
                    // activity closes.
                    new Handler().postDelayed(() -> finishOnFailure(), 1000);
                }
            }

            private void finishOnFailure() {
                finishGame();
            }
        });
    }

    /**
     * True while the user waits in the server queue; used for the quit report in onDestroy and the
     * queue-time report on back press.
     */
    boolean inQueue = false;

    /**
     * Enters the server queue. It reports time since launch, unlocks orientation, shows the queue
     * view on the main thread, joins the queue and then registers the callback that receives rank
     * changes and the queue reset.
     */
    private void startQueue() {
        JSONObject extra = JsonFields.putField(null, "offset", "" + (System.currentTimeMillis() - launchTime));
        EventReporter.getInstance().reportWithJson("KEY_GAME_LOADING_TIME", extra);
        // Goes through the overridden setRequestedOrientation, so the API 26 translucent guard
        // applies here too.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        inQueue = true;
        ThreadUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                EventReporter.getInstance().reportEvent("KEY_GAME_QUEUE_SHOW");
                showQueueView();
                queueStartTime = System.currentTimeMillis();

            }
        });
        QueueManager.getInstance(this).joinQueue(gameInfo);

        QueueManager.getInstance(this).setCallback(new QueueManager.QueueCallback() {
            @Override
            public void onQueueRankChanged(QueueRankInfo rankInfo) {
                if (rankInfo != null) {
                    Logger.logDebug("GameRunningActivity", "当前排名：" + rankInfo.queueRanking + "  预计时间： " + rankInfo.queueWaitTime);
                    ThreadUtils.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first rank update sets the progress duration. For example,
                            // a wait of 3 minutes animates the ring to 90 over 180000 ms, and
                            // later updates change only the rank text.
                            if (queueWaitMinutes == -1) {
                                queueWaitMinutes = rankInfo.queueWaitTime;
                                progressView.setProgress(90, queueWaitMinutes * 60 * 1000, loadingTxt);
                            }
                            adWaitQueueNotice.setText(String.format(getString(R.string.wait_queue_time), rankInfo.queueRanking + ""));
                        }
                    });
                    // The membership check runs once per queue entry: VIP users get a queue
                    // acceleration of 10 and a toast, and others are set to NORMAL.
                    if (needAccelerateCheck) {
                        boolean isVip = MMKV.defaultMMKV().decodeInt("vip_left_day") > 0;
                        if (isVip) {
                            GameBoxManager.getInstance(GameRunningActivity.this).setMemberLevel(MemberLevel.VIP);
                            GameBoxManager.getInstance(GameRunningActivity.this).accelerateQueue(10);
                            ToastUtils.showLongToast(getString(R.string.vip_member_fast_join));
                        } else {
                            GameBoxManager.getInstance(GameRunningActivity.this).setMemberLevel(MemberLevel.NORMAL);
                        }
                        needAccelerateCheck = false;
                    }
                }

            }

            // The queue finished for this game: local queue state is cleared and message 8 takes
            // over on the main thread.
            @Override
            public void onQueueReset() {
                //需要重置当前排队状态
                if (gameInfo != null && QueueManager.getInstance(GameRunningActivity.this).isQueuedFor(gameInfo)) {
                    QueueManager.getInstance(GameRunningActivity.this).resetQueueState();
                }
                uiHandler.sendEmptyMessage(8);
            }

        });
    }

    /**
     * Estimated wait in minutes from the first rank update; -1 means none has arrived yet.
     */
    int queueWaitMinutes = -1;

    /**
     * Shows the waiting ad area and the quit control; confirming quit leaves the server queue,
     * reports the wait and closes the screen.
     */
    private void showQueueView() {
        WaitAdHolder.getInstance().show(GameRunningActivity.this, gameInfo.pkgName, loadingGroup);


        waitQueueQuit.setVisibility(View.VISIBLE);
        waitQueueQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtils.getInstance().showQuitGameDialog(GameRunningActivity.this,
                        getString(R.string.exit_game_queue), new DialogUtils.DialogListener() {
                            @Override
                            public void onConfirm() {
                                GameBoxManager.getInstance(GameRunningActivity.this).exitQueue();
                                reportQueueTime();
                                finishGame();
                            }
                        });

            }
        });

    }

    /**
     * Switches from waiting to play. It closes queue dialogs and ads, reports loading time, wires
     * the sensor and data listeners to deviceControl, then starts the stream in play_container and
     * arms the idle timeout. The listeners are registered before startGame so that early device
     * messages are handled.
     */
    private void onDeviceReady() {

        Dialog exitDialog = DialogUtils.getInstance().getExitDialog();
        if (exitDialog != null && exitDialog.isShowing()) {
            Context context = ((ContextWrapper) exitDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    exitDialog.dismiss();
                }
            } else {
                exitDialog.dismiss();
            }
        }
        // The ring jumps to a random value from RandomUtils.randomInt(91, 99); it reaches 100 only
        // in applyBlurBackground.
        progressView.setProgress(RandomUtils.randomInt(91, 99), 1000, loadingTxt);
        waitForAdLayout.setVisibility(View.GONE);
        WaitAdHolder.getInstance().release();
        WattingQueueAdController.stopPatchQueue();

        // Marks the start of play; onDestroy measures running time from here.
        loadEndTime = System.currentTimeMillis();

        long loadingTime = System.currentTimeMillis() - launchTime;
        loadingTxt.setVisibility(View.VISIBLE);
        loadingGameLayout.findViewById(R.id.loading_txt_queue).setVisibility(View.GONE);

        JSONObject extra = JsonFields.putField(null, "offset", "" + loadingTime);
        EventReporter.getInstance().reportWithJson("KEY_GAME_LOADING_TIME", extra);

        // Sensor ids below 210 are dropped; the rest go to SensorHelper, which is attached to the
        // same deviceControl below.
        deviceControl.registerSensorSamplerListener(new DeviceControl.SensorSamplerListener() {
            @Override
            public void onSensorSamper(int id, int state) {

                if (id < 210)
                    return;

                LogHelper.debug("GameRunningActivity", "onSensorSamper = " + id + "  state = " + state);
                sensorHelper.onSensorSample(id, state);

            }
        });
        sensorHelper.attach(deviceControl);

        deviceControl.setAudioSwitch(true);
        deviceControl.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> payload) {

                // A single payload can carry any of the five keys; each missing key gives null,
                // which the emptiness and "ok".equals checks treat as absent.
                String revertRes = payload.get(VAL_REVERT_RESULT);
                String backupRes = payload.get(VAL_BACKUP_RESULT);
                String reverErr = payload.get(VAL_REVERT_ERROR);
                String backupErr = payload.get(VAL_BACKUP_ERROR);
                String consoleMassage = payload.get(VAL_LOG_RESULT);
                Logger.logDebug("GameRunningActivity", "revertRes is == " + revertRes + "backupRes is == " + backupRes + "reverErr is == " + reverErr + "backupErr is == " + backupErr);

                // Success and failure events are sent only while no timeout has fired. An error in
                // either key sets restoreFailed, which blocks a later success report.
                if (!timedOut) {
                    if (!TextUtils.isEmpty(reverErr)) { // revert err
                        reportCloudEvent("cloudgame_start_restore_fail", true, "2", reverErr);
                        restoreFailed = true;
                    } else if ("ok".equals(revertRes) && !restoreFailed) {
                        reportCloudEvent("cloudgame_start_restore_sucess", false, null, null);
                    }

                    if (!TextUtils.isEmpty(backupErr)) { // backup err
                        reportCloudEvent("cloudgame_start_backup_fail", true, "2", backupErr);
                        restoreFailed = true;
                    } else if ("ok".equals(backupRes) && !restoreFailed) {
                        reportCloudEvent("cloudgame_start_backup_sucess", false, null, null);
                    }

                }

                if (!TextUtils.isEmpty(consoleMassage)) {
                    Logger.logError("mDeviceControl-yunlog", consoleMassage);
                }
                if (!TextUtils.isEmpty(revertRes)) {
                    Logger.logError("mDeviceControl", "revertRes:" + revertRes);
                }

                if (!TextUtils.isEmpty(backupRes)) {
                    Logger.logError("mDeviceControl", "backupRes:" + backupRes);
                }
                // A successful restore cancels its timeout and reveals the game, unless the game
                // is already shown because the timeout handler did so first.
                if ("ok".equals(revertRes)) {
                    timeoutHandler.removeMessages(MSG_REVERT_TIMEOUT);

                    if (!gameStarted) {
                        applyBlurBackground();
                    }
                } else if ("ok".equals(backupRes)) {

                    // A successful backup is the last step of quitting: its timeout is cancelled,
                    // the saving dialog is closed and the screen finishes.
                    Logger.logError("mDeviceControl", "to exit play");
                    if (!isFinishing() && !isDestroyed()) {
                        Logger.logError("mDeviceControl", "remove timeout");
                        timeoutHandler.removeMessages(MSG_BACKUP_TIMEOUT);
                        Dialog d = DialogUtils.getInstance().getLoadingDialog();
                        if (d != null && d.isShowing()) {
                            Context context = ((ContextWrapper) d.getContext()).getBaseContext();
                            if (context instanceof Activity) {
                                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                    d.dismiss();
                                }
                            } else {
                                d.dismiss();
                            }
                        }
                        finishGame();
                    }
                }
            }

            @Override
            public void onSendFailed(int i) {

            }
        });

        // The accelerate prompt is dropped now that the device is playing.
        if (acceleratePromptTimer != null) {
            acceleratePromptTimer.cancel();
        }

        deviceControl.startGame(this, R.id.play_container, this);

        //设置无操作超时时间
        setNoOpsTimeout();
        EventReporter.getInstance().reportAdEvent("start_cloudgame");
        UmengEventReporter.onGameStart();
    }

    /**
     * Message codes of timeoutHandler; each is posted with a delay when a revert or backup request
     * is sent and removed when its "ok" reply arrives.
     */
    private final int MSG_BACKUP_TIMEOUT = 1;
    private final int MSG_REVERT_TIMEOUT = 2;
    /**
     * Fires when the device does not answer in time. A backup timeout ends the session anyway with
     * a toast, and a restore timeout shows the game without restored data. Both set timedOut so
     * late replies are not reported.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BACKUP_TIMEOUT:
                    if (!isFinishing() && !isDestroyed()) {
                        timedOut = true;
                        ToastUtils.showToastWithDuration("网络超时，请稍后重试", Toast.LENGTH_SHORT);
                        Logger.logError("mDeviceControl", "backup timeout   to exit play...");
                        reportCloudEvent("cloudgame_start_backup_fail", true, "1", "backup timeout");
                        Dialog d = DialogUtils.getInstance().getLoadingDialog();
                        if (d != null && d.isShowing()) {
                            Context context = ((ContextWrapper) d.getContext()).getBaseContext();
                            if (context instanceof Activity) {
                                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                    d.dismiss();
                                }
                            } else {
                                d.dismiss();
                            }
                        }
                        finishGame();
                    }
                    break;
                case MSG_REVERT_TIMEOUT:
                    if (!isFinishing() && !isDestroyed()) {
                        Logger.logError("mDeviceControl", "revert timeout   to play...");
                        timedOut = true;
                        reportCloudEvent("cloudgame_start_restore_fail", true, "1", "restore timeout");
                        applyBlurBackground();
                    }
                    break;
            }

        }
    };

    /**
     * Idle limits in seconds, 300 and 180 as noted; when one is reached the SDK calls
     * onNoOpsTimeout, which ends the session.
     */
    private void setNoOpsTimeout() {
        final long maxTimeout = 300L;    // 300s
        final long waitTimeout = 180L;    // 180s
        deviceControl.setNoOpsTimeout(maxTimeout, waitTimeout);
    }

    /**
     * True once the play view is shown; onBackPressed backs up save data only after this.
     */
    private boolean gameStarted = false;

    /**
     * Ends the loading screen. It hides the loading layout, frees the rotated background,
     * completes the progress ring, shows the stream and opens the floating menu, creating it on
     * first use. Reached from handleApiCode, from a restore reply or from the restore timeout.
     */
    private void applyBlurBackground() {
        gameStarted = true;
        loadingLayout.setVisibility(View.GONE);
        // After this recycle, rotatedBitmap still holds the recycled object, so the isRecycled
        // check in onDestroy is what prevents a second recycle.
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            rotatedBitmap.recycle();
        }
        progressView.setProgress(100);
        playContainer.setVisibility(View.VISIBLE);
        if (floatWindow == null) {
            floatWindow = new FloatWindow(this, 0, 0, new FloatWindow.IOnItemClicked() {
                @Override
                public void onExpand() {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onBackItemClick() {
                    floatWindow.openOrCloseMenu();
                }

                @Override
                public void onCloseItemClick() {
                    floatWindow.dismiss();

                }
            });
            showFloatMenu();
        } else {
            showFloatMenu();
        }

    }

    /**
     * Opens the floating menu and routes its stop button to the quit dialog. Confirming stops
     * recording, then either backs up save data and lets the backup reply or timeout finish the
     * screen, or finishes at once.
     */
    private void showFloatMenu() {
        if (!isFinishing()) {
            floatWindow.show();
            floatWindow.openOrCloseMenu();
            floatWindow.setDeviceControl(deviceControl);
            floatWindow.setFlowBtnClick(new FloatWindow.FlowBtnClick() {
                @Override
                public void stopClick() {


                    DialogUtils.getInstance().showQuitGameDialog(GameRunningActivity.this, getString(R.string.exit_game_queue), new DialogUtils.DialogListener() {
                        @Override
                        public void onConfirm() {
                            stopScreenRecord();
                            if (needBackup()) {
                                sendBackup();
                                restoreFailed = false;
                            } else {
                                finishGame();
                            }


                        }
                    });
                }
            });
        }
    }

    /**
     * adShown is true while a rewarded ad is on screen; queueSuccess is true once the queue ended
     * and onDeviceReady is still owed.
     */
    private boolean adShown = false;
    private boolean queueSuccess = false;
    private boolean fromPush = false;

    /**
     * Handles SDK status codes after startGame. 1001 and 1002 keep the session: packages without
     * backup show the game at once, while backup packages wait for the restore reply or timeout.
     * Any other code clears the play listener, shows the mapped error and finishes.
     */
    public void handleApiCode(String msg, int code) {
        if (msg != null) {
            Logger.logDebug("GameRunningActivity", "onAPICallback msg == " + msg + "code is == " + code);
        }
        Logger.logDebug("GameRunningActivity", "onAPICallback code is == " + code);

        if (code == 1001 || code == 1002) {
            if (!needBackup()) {
                applyBlurBackground();
            }
            deviceControl.setPlayListener(this);

            // Only code 1001 starts a restore and screen recording, so 1002 leaves both untouched.
            if (code == 1001) {
                if (needBackup()) {
                    sendRevert();
                    restoreFailed = false;
                }

                startScreenRecord();
            }
        } else {
            deviceControl.setPlayListener(null);
            showErrorToast(code);
            finishGame();
        }
    }

    /**
     * Both recording methods do nothing without a device or when needInnerRecord is false.
     */
    private void stopScreenRecord() {
        if (deviceControl == null || !needInnerRecord()) {
            return;
        }

        deviceControl.stopScreenRecord();
    }

    private void startScreenRecord() {
        if (deviceControl == null || !needInnerRecord()) {
            return;
        }

        String dateParts = DeviceUtils.formatTimestampParts(System.currentTimeMillis());
        String dir = GameTestInnerRecordActivity.recordDir;
        String fileName = dateParts + ".mp4";
        File file = new File(dir, fileName);
        // A file of the same timestamp name is deleted first so the recording starts from an empty
        // file.
        if (file.exists()) {
            file.delete();
        }

        deviceControl.startScreenRecord(dir, fileName);
    }


    /**
     * Asks the device to restore this game's save data. It sends socks setup first, then the
     * revert map with path mappings, arms the revert timeout and animates the ring to 100 over the
     * same timeout. If needClearLogin is true, a backup is sent instead and no restore happens.
     */
    private void sendRevert() {

        if (needClearLogin()) {
            ToastUtils.showLongToast("清登录理记录");
            sendBackup();
            return;
        }
        sendStartSocks(gameInfo.pkgName);

        Logger.logError("mDeviceControl", "send revert :" + deviceControl);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_ACTION, ACTION_REVERT);
        params.put(KEY_PKG, gameInfo.pkgName);
        params.put(KEY_TOKEN, DeviceUtils.getUniqueId(this));
        // The device receives a fixed "10" here, while the local timeout message uses
        // revertTimeoutSeconds from MMKV.
        params.put(KEY_REVERT_TIMEOUT, "10");

        putPathMappings(gameInfo.pkgName, params);
        deviceControl.sendMessageToDevice(YUN_RECEIVER_PKG, params);
        // For example, a setting of 15 posts MSG_REVERT_TIMEOUT after 15000 ms unless an "ok"
        // revert reply removes it first.
        timeoutHandler.sendEmptyMessageDelayed(MSG_REVERT_TIMEOUT, revertTimeoutSeconds * 1000);
        reportCloudEvent("cloudgame_start_restore", false, null, null);

        ThreadUtils.getInstance().runOnMain(() -> updateRevertProgress());
    }

    private void updateRevertProgress() {
        progressView.setProgress(100, revertTimeoutSeconds * 1000, loadingTxt);
    }

    /**
     * Sends the local proxy IP and port to the device, but only for packages accepted by
     * needSocks.
     */
    private void sendStartSocks(String pkg) {

        if (needSocks(pkg)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_ACTION, "START_SOCKS");
            params.put(KEY_PKG, gameInfo.pkgName);
            params.put(KEY_TOKEN, DeviceUtils.getUniqueId(this));
            int port = SocksProvider.getPort(this);
            String ip = SocksProvider.getIp(this);
            params.put("PORT", port + "");
            params.put("IP", ip);
            Log.e("mDeviceControl", "send start socks ip:::" + ip + "    port:" + port);
            deviceControl.sendMessageToDevice(YUN_RECEIVER_PKG, params);
        }

    }

    /**
     * @param pkg    包名
     * @param params 还原和备份的路径, 以通配符或者前缀形式存在.
     */
    private void putPathMappings(String pkg, Map<String, String> params) {
        if (!TextUtils.isEmpty(pkg) && pkg.contains("com.tencent")) {
            String pre = "/data/data/" + pkg + "/databases/*";
            String preTo = "/data/data/" + pkg + "/databases/";
            String shared = "/data/data/" + pkg + "/shared_prefs/*";
            String sharedTo = "/data/data/" + pkg + "/shared_prefs/";
            params.put("PATH_" + pre, preTo);
            params.put("PATH_" + shared, sharedTo);
        } else if (!TextUtils.isEmpty(pkg) && pkg.equals("com.sofunny.Sausage")) {
            String apm = "/data/data/" + pkg + "/shared_prefs/XD*";
            String apmTo = "/data/data/" + pkg + "/shared_prefs/";
            params.put("PATH_" + apm, apmTo);
        }
    }

    /**
     * Asks the device to save this game's data before leaving. It shows a blocking saving dialog
     * and arms MSG_BACKUP_TIMEOUT; the screen finishes either on the "ok" backup reply or on that
     * timeout.
     */
    private void sendBackup() {
        DialogUtils.getInstance().showLoadingDialog(GameRunningActivity.this, "正在保存游戏进度...");
        Logger.logError("mDeviceControl", "send backup :");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_ACTION, ACTION_BACKUP);
        params.put(KEY_PKG, gameInfo.pkgName);
        params.put(KEY_TOKEN, DeviceUtils.getUniqueId(this));

        putPathMappings(gameInfo.pkgName, params);
        deviceControl.sendMessageToDevice(YUN_RECEIVER_PKG, params);
        timeoutHandler.sendEmptyMessageDelayed(MSG_BACKUP_TIMEOUT, backupTimeoutSeconds * 1000);
        reportCloudEvent("cloudgame_start_backup", false, null, null);

        // timedOut is cleared after sending so that a new backup can report its result even if an
        // earlier restore had timed out.
        timedOut = false;
    }

    /**
     * Single exit path. It returns the original intent as RESULT_OK, undoes the mock device info,
     * finishes and cancels both countdowns so neither fires into a finished screen. Push launches
     * go back to the main activity.
     */
    private void finishGame() {


        setResult(RESULT_OK, getIntent());
        GameManager.getInstance(MyApplication.initMainProcess()).removeMockDeviceInfo(GameRunningActivity.this);
        finish();

        if (acceleratePromptTimer != null) {
            acceleratePromptTimer.cancel();
        }
        if (queueCountDown != null) {
            queueCountDown.cancel();
        }

        if (fromPush) {
            SplashManager.getInstance().startMainActivity(GameRunningActivity.this);
        }
    }

    /**
     * The download bar's close and download buttons both hide the bar.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playing_download_close) {
            downloadArea.setVisibility(View.GONE);
        } else if (id == R.id.playing_download) {
            startDownload(gameInfo.pkgName);
            downloadArea.setVisibility(View.GONE);
        }
    }

    private void startDownload(String pkg) {
    }

    /**
     * Fades the play-time tip in over 200 ms; when the fade ends, message 3 is posted to fade it
     * out 2 seconds later.
     */
    private void showRemainTip(int sq) {
        timeoutTips.setText(getString(R.string.game_play_time_remind, sq));
        ObjectAnimator anim = ObjectAnimator.ofFloat(timeoutTips, "alpha", 0f, 1f);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                timeoutTips.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
        });
        anim.start();
    }

    /**
     * The view is made visible at the start so the fade-out is seen even if it was hidden, and it
     * is set to GONE when the fade ends.
     */
    private void hideRemainTip() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(timeoutTips, "alpha", 1f, 0f);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                timeoutTips.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                timeoutTips.setVisibility(View.GONE);
            }
        });
        anim.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Coming back cancels a pending message 7, so a return within 40 seconds keeps the queue
        // place.
        uiHandler.removeMessages(7);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When enabled, 40 seconds in the background posts message 7 and drops the user from the
        // queue.
        if (stopTimerEnabled) {
            uiHandler.sendEmptyMessageDelayed(7, 40 * 1000);
        }
    }

    /**
     * Releases everything the session holds: device stream, sensors, dialogs, queue state, ads and
     * proxy. If play began, it reports running time and, past the daily threshold, records a
     * finished cloud game and notifies task listeners over EventBus.
     */
    @Override
    protected void onDestroy() {


        // The floating window is dismissed and released before super.onDestroy.
        if (floatWindow != null) {
            floatWindow.onDestroy();
        }
        super.onDestroy();
        if (deviceControl != null) {
            deviceControl.stopGame();
        }
        if (sensorHelper != null) {
            sensorHelper.release();
        }
        DialogUtils.getInstance().dismissLoadingDialog();
        // The local queue state is reset only if it still refers to this game.
        if (gameInfo != null && QueueManager.getInstance(this).isQueuedFor(gameInfo)) {
            QueueManager.getInstance(this).resetQueueState();
        }

        WaitAdHolder.getInstance().release();
        if (loadEndTime > 0) {
            try {
                // Whole seconds of play, for example 125 seconds gives "125"; the same string is
                // parsed back for the threshold check, and any exception stops only this reporting
                // block.
                String time = "" + (System.currentTimeMillis() - loadEndTime) / 1000;
                JSONObject object = new JSONObject();
                object.put("time", time);
                if (gameInfo != null) {
                    object.put("pkg", gameInfo.pkgName);
                }
                EventReporter.getInstance().reportWithJson("KEY_GAME_RUNNING_TIME", object);
                int gameTime = Integer.parseInt(time);
                if (gameTime > EveryDayAdController.getPlayTimeThreshold()) {

                    EveryDayAdController.recordCloudGameFinished();
                    //当首次通关成功时，通知状态更新
                    if (EveryDayAdController.isTaskCompleted()) {
                        // The MMKV flag makes the completion event fire only once after the task
                        // is done.
                        if (!MMKV.defaultMMKV().getBoolean("KEY_TASK_COULE_GAME_FINISH_TODAYDAY", false)) {
                            MMKV.defaultMMKV().putBoolean("KEY_TASK_COULE_GAME_FINISH_TODAYDAY", true);
                            NameHolder nameHolder = new NameHolder();
                            nameHolder.setPkg("ClOUDGAMEFINISH");
                            EventBus.getDefault().post(nameHolder);
                        }
                    }
                    //游戏任务监听
                    NameHolder nameHolder = new NameHolder();
                    nameHolder.setPkg("UPDATETASK");
                    // Posted sticky, so a task screen that subscribes later still gets the update.
                    EventBus.getDefault().postSticky(nameHolder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (inQueue) {
            // A destroy while still queued is reported as a queue quit.
            EventReporter.getInstance().reportEvent("KEY_GAME_QUEUE_QUIT");
        }

        NameHolder nameHolder = new NameHolder();
        nameHolder.setPkg("ClOUDGAME");
        EventBus.getDefault().post(nameHolder);
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            rotatedBitmap.recycle();
        }
        // Both ad units are destroyed here, so the loading and patch ads do not outlive the
        // screen.
        FunAdManager.getInstance().destroyAd(LoadingAdController.adUnitId);
        FunAdManager.getInstance().destroyAd(WattingQueueAdController.patchAdId);
        if (gameInfo != null && needSocks(gameInfo.pkgName)) {
            SocksProvider.stop(this);
        }
    }

    /**
     * Back always asks first. On confirm a started game with backup enabled sends a backup and
     * waits for its reply or timeout; anything else finishes at once.
     */
    @Override
    public void onBackPressed() {

        DialogUtils.getInstance().showQuitGameDialog(GameRunningActivity.this,
                getString(R.string.exit_game_queue), new DialogUtils.DialogListener() {
                    @Override
                    public void onConfirm() {

                        stopScreenRecord();

                        if (inQueue) {
                            reportQueueTime();
                        }

                        if (fromPush) {
                            SplashManager.getInstance().startMainActivity(GameRunningActivity.this);
                        }

                        if (needBackup() && gameStarted) {
                            sendBackup();
                            restoreFailed = false;
                        } else {
                            finishGame();
                        }
                    }
                });
    }


    /**
     * Returns false only for a known game whose package matches none of the two prefixes or the
     * exact name; for those listed packages, and when gameInfo is null, it returns true.
     */
    private boolean needBackup() {
        if (gameInfo != null && !gameInfo.pkgName.startsWith("com.netease") && !gameInfo.pkgName.startsWith("com.tencent") && !gameInfo.pkgName.equals("com.sofunny.Sausage")) {
            return false;
        }
        MMKV.defaultMMKV().getBoolean("open_game_backup_user_data", true);
        return true;
    }

    private boolean needClearLogin() {
        MMKV.defaultMMKV().getBoolean("game_backup_user_data_clear", false);
        return false;
    }

    private boolean needInnerRecord() {
        MMKV.defaultMMKV().getBoolean("open_game_inner_record", false);
        return false;
    }

    @Override
    public void onPingUpdate(int i) {
        Logger.logDebug("GameRunningActivity", "onPingUpdate is == " + i);
    }

    /**
     * Ends the session first, then shows which idle limit was hit, with type 1 labelled
     * background, and the limit in seconds. Returning true reports the timeout as handled.
     */
    @Override
    public boolean onNoOpsTimeout(int type, long time) {
        Log.d("GameRunningActivity", "onNoOpsTimeout() type = " + type + ", timeout = " + time);
        finishGame();
        String tip = "[" + ((type == 1) ? "后台" : "前台") + "]无操作超时 " + time + "s 退出！";
        Toast.makeText(GameRunningActivity.this, tip, Toast.LENGTH_LONG).show();

        return true;
    }

    @Override
    public void onScreenChange(int i) {
        Log.d("GameRunningActivity", "onScreenChange() ori = " + i);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == 26) {
            if (isTranslucent()) {
                return;
            }
        }

        // Switching to landscape also rotates the loading background so it stays upright.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            scheduleBlur();
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void scheduleBlur() {

        ThreadUtils.getInstance().runOnMain(() -> rotateLoadingBackground());
    }

    /**
     * Guards rotateLoadingBackground so it swaps the image only once per session.
     */
    boolean loadingBgRotated = false;

    // rotates the loading background once for landscape
    private void rotateLoadingBackground() {
        // Nothing happens until an image is loaded; the rotated bitmap may already exist from the
        // Glide listener, and it is reused if so.
        if (loadingBg.getDrawable() != null && !loadingBgRotated) {
            if (rotatedBitmap == null) {
                rotatedBitmap = BitmapUtils.rotate(((BitmapDrawable) loadingBg.getDrawable()).getBitmap(), 90.0F);
            }
            loadingBg.setImageBitmap(rotatedBitmap);
            loadingBgRotated = true;
        }
    }

    /**
     * Reads the hidden Window styleable through reflection and asks ActivityInfo whether this
     * theme is translucent or floating. Any reflection failure is printed and yields false.
     */
    private boolean isTranslucent() {
        boolean isTranslucentFloating = false;
        try {
            Class<?> styleClass = Class.forName("com.android.internal.R$styleable");
            Field windowF = styleClass.getField("Window");
            int[] styles = (int[]) windowF.get(null);
            TypedArray ta = obtainStyledAttributes(styles);
            Method isTranslucentOrFloatingPointerMethod = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            isTranslucentOrFloatingPointerMethod.setAccessible(true);
            isTranslucentFloating = (boolean) isTranslucentOrFloatingPointerMethod.invoke(null, ta);
            isTranslucentOrFloatingPointerMethod.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentFloating;
    }

    /**
     * Overwrites the orientation in the activity's private ActivityInfo with UNSPECIFIED; returns
     * whether the reflection succeeded, which onCreate ignores.
     */
    private boolean forceUnspecifiedOrientation() {
        boolean success = false;
        try {
            Field activityInfoF = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoF.setAccessible(true);
            ActivityInfo info = (ActivityInfo) activityInfoF.get(this);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            activityInfoF.setAccessible(false);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new device request happens only after an earlier exit from the queue.
        if (requestCode == REQUEST_CODE_APPLY) {
            if (queueExited) {
                applyCloudDevice();
            }
        }
    }

    /**
     * Reports whole seconds spent in the server queue, for example 95000 ms gives "95". It does
     * nothing while queueStartTime is still zero.
     */
    private void reportQueueTime() {
        long now = System.currentTimeMillis();
        if (queueStartTime > 0) {
            long diff = now - queueStartTime;
            String time = "" + (diff / 1000);
            Logger.logDebug("reportQueueTime", "reportQueueTime time is == " + time);
            try {
                JSONObject obj = new JSONObject();
                obj.put("time", time);
                obj.put("pkg", gameInfo.pkgName);
                EventReporter.getInstance().reportWithJson("KEY_GMAE_QUEUE_TIME", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every event carries the game name; failures add the fail code and error message. Codes used
     * here are "1" for a timeout and "2" for an error sent back by the device.
     */
    private void reportCloudEvent(final String event, boolean needReport, String errcode, String errmsg) {
        try {
            JSONObject params = new JSONObject();
            params.put("gameName", gameInfo.name);
            if (needReport) {
                params.put("failcode", errcode);
                params.put("errmsg", errmsg);
                EventReporter.getInstance().reportWithJson(event, params);
            } else {
                EventReporter.getInstance().reportWithJson(event, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps SDK error codes from -1000 to -1010 to string resources, with -1000 and -1002 sharing
     * one message; any other code shows no toast.
     */
    private void showErrorToast(int code) {
        String msg = "";
        switch (code) {
            case -1001:
                msg = MyApplication.initMainProcess().getString(R.string.not_found_cloud_phone);
                break;
            case -1000:
            case -1002:
                msg = MyApplication.initMainProcess().getString(R.string.net_time_out_retry);
                break;
            case -1003:
                msg = MyApplication.initMainProcess().getString(R.string.time_exper_cloud_phone);
                break;
            case -1004:
                msg = MyApplication.initMainProcess().getString(R.string.unkonw_err_for_colod_phone);
                break;
            case -1005:
                msg = MyApplication.initMainProcess().getString(R.string.wait_for_cloud_phone_release);
                break;
            case -1006:
                msg = MyApplication.initMainProcess().getString(R.string.sdk_init_error);
                break;
            case -1007:
                msg = MyApplication.initMainProcess().getString(R.string.get_app_detail_fail);
                break;
            case -1008:
                msg = MyApplication.initMainProcess().getString(R.string.app_game_start_fail);
                break;
            case -1009:
                msg = MyApplication.initMainProcess().getString(R.string.waitr_for_queueing);
                break;
            case -1010:
                msg = MyApplication.initMainProcess().getString(R.string.relink_error);
                break;
        }
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showToast(msg);
        }
    }

    /**
     * Set in onCreate; loading and queue-entry times are measured from it.
     */
    private long launchTime = 0;

    /**
     * Shows the accelerate offer after a wait in the server queue; onDeviceReady, message 8 and
     * finishGame cancel it.
     */
    private CountDownTimer acceleratePromptTimer;
    /**
     * Set to false after the first rank update so the membership check runs once.
     */
    boolean needAccelerateCheck = true;

    private void startAccelerateTimer() {
        int KEY_ACCELERATE_SHOW_TIME_VALUE = MMKV.defaultMMKV().decodeInt("KEY_ACCELERATE_SHOW_TIME", 180);
        // The delay defaults to 180 seconds; ticks are ignored and only onFinish acts. Confirming
        // sets VIP and accelerates the queue by 20, while cancelling changes nothing.
        acceleratePromptTimer = new CountDownTimer(KEY_ACCELERATE_SHOW_TIME_VALUE * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Logger.logDebug("acceleratelog", " showAccelerateDialog");
                EventReporter.getInstance().reportEvent("KEY_ACCELERATEDIALOG_SHOW");
                DialogUtils.getInstance().showAccelerateDialog(GameRunningActivity.this,
                        new DialogUtils.DialogListener() {
                            @Override
                            public void onConfirm() {
                                Logger.logDebug("acceleratelog", "accelerateQueue 20");
                                GameBoxManager.getInstance(GameRunningActivity.this).setMemberLevel(MemberLevel.VIP);
                                GameBoxManager.getInstance(GameRunningActivity.this).accelerateQueue(20);
                                ToastUtils.showToastWithDuration("加速包已开启", Toast.LENGTH_SHORT);
                                EventReporter.getInstance().reportEvent("KEY_ACCELERATEDIALOG_CLICK");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        };
        acceleratePromptTimer.start();
    }

    private boolean needSocks(String pkg) {
        return false;
    }
}
