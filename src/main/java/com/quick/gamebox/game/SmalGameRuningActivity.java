/*
 * Runs a web-based mini game in a full-screen WebView and covers it with a loading overlay showing
 * the game's icon until the page finishes loading. start puts the icon URL, game URL and name into
 * intent extras. onCreate sets up the window, records the start time and calls initViews, which
 * reads those extras, configures the WebView and loads the page, or closes after two seconds when
 * no URL was given. The share button opens a bottom dialog whose entries hand off to ShareHelper,
 * with this activity as the UMShareListener reporting results by toast. onDestroy tears down the
 * WebView, may post a NameHolder event, reports play time in seconds and releases ShareHelper.
 */
package com.quick.gamebox.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.dialog.ShareHelper;
import com.quick.gamebox.game.holder2.IntHolder;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.view.LoadingView;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.view.CircleImageView;
import com.quick.gamebox.view.CircularProgressView;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SmalGameRuningActivity extends BaseActivity implements View.OnClickListener, UMShareListener {
    private WebView webView;
    private CircleImageView iconView;  //LoadingView的头像
    private CircularProgressView progressView; //LoadingView中的动态进度条
    private ConstraintLayout loadingGroup;  //LoadingView中所有控件的ConstraintLayout,方便控制整体消失或显示
    private TextView progressText; //LoadingView中显示进度的TextView
    private ConstraintLayout exitGroup; //最上面的退出ConstraintLayout
    private ImageView exitButton; //最上面的退出按钮
    private ImageView shareButton;
    private TextView nameText;
    private LoadingView loadingView;
    private String gameUrl = "";
    private String iconUrl = "";  //传入的头像链接
    private String gameName = "";
    private WebSettings webSettings;
    private AlertDialog shareDialog;
    /**
     * Set in onCreate; while it is 0 the session counts as not started and reportPlayTime sends
     * nothing.
     */
    private long startTime = 0;

    /**
     * The extra keys must match the ones initViews reads. A null or empty game URL still starts
     * the activity, which then shows an error toast and closes itself.
     */
    public static void start(Context context, String iconUrl, String gameUrl, String gameName) {
        Intent intent = new Intent(context, SmalGameRuningActivity.class);
        intent.putExtra("TAG_ICON_URL", iconUrl);
        intent.putExtra("TAG_LOAD_URL", gameUrl);
        intent.putExtra("TAG_GAME_NAME", gameName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_smal_game;
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.small_game_web);
        iconView = (CircleImageView) findViewById(R.id.small_game_icon);
        progressView = (CircularProgressView) findViewById(R.id.small_game_progress);
        loadingGroup = (ConstraintLayout) findViewById(R.id.loading_group);
        progressText = findViewById(R.id.small_game_progress_text);
        exitGroup = findViewById(R.id.small_game_group_exit);
        exitButton = findViewById(R.id.small_game_exit);
        shareButton = findViewById(R.id.small_game_share);
        nameText = findViewById(R.id.small_game_name);
        loadingView = findViewById(R.id.loading_view);
        // Retry reloads the same gameUrl through reloadPage; no other state is reset.
        loadingView.setRetryClickListener(this::reloadPage);
        exitButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Uses cached resources whenever they exist, even stale ones, and only goes to the network
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        String baseLocalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        webSettings.setAppCachePath(baseLocalDir + "/gamecache");
        // JavaScript must be on for the game page to run and for its alert() calls to reach
        // onJsAlert below.
        webSettings.setJavaScriptEnabled(true);
        gameUrl = getIntent().getStringExtra("TAG_LOAD_URL");
        iconUrl = getIntent().getStringExtra("TAG_ICON_URL");
        gameName = getIntent().getStringExtra("TAG_GAME_NAME");
        // Game use is recorded and an IntHolder event posted only when a name was passed, so an
        // unnamed game leaves no usage record.
        if (!TextUtils.isEmpty(gameName)) {
            nameText.setText(gameName);
            GameManager.getInstance(MyApplication.initMainProcess()).recordGameUse(gameName);
            EventBus.getDefault().post(new IntHolder());
        }
        Logger.logDebug(className, "urlString is == " + gameUrl + " and iconUrl is == " + iconUrl);
        RequestManager requestManager = Glide.with(this);  //获取与Activity绑定的Glide
        // Placeholder and error image are the same empty drawable, so a null or failing icon URL
        // just leaves the icon blank.
        RequestBuilder rb = requestManager.load(iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().placeholder(R.drawable.empty_drawable).error(R.drawable.empty_drawable); //获取配置项
        rb.into(iconView);
        // TextUtils.isEmpty also catches a missing extra (null). In that case the method returns
        // before any client is installed or URL loaded, and the Handler, created on the main
        // thread, finishes the activity 2000 ms later.
        if (TextUtils.isEmpty(gameUrl)) {
            ToastUtils.showCustomToast(getResources().getString(R.string.runing_error));
            new Handler().postDelayed(() -> closeActivity(), 2000);
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire before the page reports full progress; the overlay is
                // removed and the exit bar revealed only at exactly 100, so a partial finish keeps
                // the loading screen up.
                int process = view.getProgress();
                if (process == 100) {
                    loadingView.setVisibility(View.GONE);
                    loadingGroup.setVisibility(View.GONE);
                    exitGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stops and blanks the failed page, then turns the loading view into its error
                // state, whose retry button calls reloadPage.
                view.stopLoading();
                view.clearView();
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setState(LoadingView.STATE_ERROR);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.logDebug(className, "onProgressChanged == " + newProgress);
                // This path hides only the icon/progress group; the exit bar is made visible only
                // by onPageFinished.
                if (newProgress >= 100) {
                    loadingGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                Logger.logDebug(className, "onJsAlert is show " + message);
                String mess = message;
                // Only this exact message is swapped for the localized string; every other alert
                // text is shown as sent.
                if ("No enough coin!".equals(message)) {
                    mess = getString(R.string.no_enough_coin);
                }
                DialogUtils.getInstance().showCommonDialog(SmalGameRuningActivity.this, getString(R.string.dialog_title),
                        mess, true, new DialogUtils.DialogListener() {
                            @Override
                            public void onConfirm() {
                                jsResult.confirm();
                            }

                            @Override
                            public void onCancel() {
                                jsResult.cancel();
                            }
                        });
                // Returning true tells the WebView the alert is handled here, so the page waits
                // until the dialog calls confirm or cancel on jsResult.
                return true;
            }
        });
        webView.loadUrl(gameUrl);
        // Animates the circular indicator towards 90 with 1500 as the second argument, independent
        // of the real load progress, so the overlay is hidden by the page callbacks rather than by
        // this animation.
        progressView.setProgress(90, 1500, progressText);
    }

    /**
     * The View parameter is unused; it exists only to match the retry listener's signature.
     */
    private void reloadPage(View view) {
        webView.loadUrl(gameUrl);
    }

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate so they are in place before any
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBar(this, false);
        // Taken before initViews, so the reported play time includes page loading.
        startTime = System.currentTimeMillis();
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.small_game_exit:
                finish();
                break;
            case R.id.small_game_share:
                // Avoids showing a dialog on a window that is already finishing.
                if (!isFinishing()) {
                    showShareDialog();
                }
                break;
        }
    }

    private void showShareDialog() {
        shareDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is customized, and setContentView at the end
        // replaces the default AlertDialog content with the custom sheet.
        shareDialog.show();
        shareDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        shareDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        shareDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        shareDialog.getWindow().setGravity(Gravity.BOTTOM);
        shareDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        shareDialog.getWindow().setWindowAnimations(com.quick.gamebox.cloudgame.streaming.R.style.durec_bottom_dialog_anim);
        // Taps outside do not close the sheet; the cancel text and each share entry dismiss it
        // explicitly.
        shareDialog.setCanceledOnTouchOutside(false);
        View v = LayoutInflater.from(this).inflate(com.quick.gamebox.cloudgame.streaming.R.layout.dialog_small_game_share,
                null);

        // 设置弹窗内容
        LinearLayout dialogSmallGamesPyqView = v.findViewById(R.id.dialog_smallgame_pyq_view);
        LinearLayout dialogSmallGamesWxView = v.findViewById(R.id.dialog_smallgame_wx_view);
        LinearLayout dialogSmallGamesQQView = v.findViewById(R.id.dialog_smallgame_qq_view);
        LinearLayout dialogSmallGamesQZoneView = v.findViewById(R.id.dialog_smallgame_qq_zone_view);
        TextView dialogSmallGameCancel = v.findViewById(R.id.dialog_small_game_cancle);

        dialogSmallGamesPyqView.setOnClickListener(compoundButton -> shareToMoments(compoundButton));
        dialogSmallGamesWxView.setOnClickListener(compoundButton -> shareToWeixin(compoundButton));
        dialogSmallGamesQQView.setOnClickListener(compoundButton -> shareToQq(compoundButton));
        dialogSmallGamesQZoneView.setOnClickListener(compoundButton -> shareToQzone(compoundButton));
        dialogSmallGameCancel.setOnClickListener(compoundButton -> dismissShareDialog(compoundButton));

        shareDialog.getWindow().setContentView(v);
    }

    /**
     * Each share entry dismisses the sheet first, then asks ShareHelper to share to one
     * SHARE_MEDIA target, with this activity receiving the callbacks.
     */
    private void shareToMoments(View view) {
        shareDialog.dismiss();
        ShareHelper.getInstance().shareWeb(SmalGameRuningActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE, this);
    }

    private void shareToWeixin(View view) {
        shareDialog.dismiss();
        ShareHelper.getInstance().shareWeb(SmalGameRuningActivity.this, SHARE_MEDIA.WEIXIN, this);
    }

    private void shareToQq(View view) {
        shareDialog.dismiss();
        ShareHelper.getInstance().shareWeb(SmalGameRuningActivity.this, SHARE_MEDIA.QQ, this);
    }

    private void shareToQzone(View view) {
        shareDialog.dismiss();
        ShareHelper.getInstance().shareWeb(SmalGameRuningActivity.this, SHARE_MEDIA.QZONE, this);
    }

    private void dismissShareDialog(View view) {
        shareDialog.dismiss();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity and resumed after it, mirroring the lifecycle
        // order.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听返回键,退出知否跳转到上一级页面
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back first walks the web page history; only with no history left does default
            // handling run, which normally finishes the activity.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is stopped and destroyed before super.onDestroy releases the activity.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
        // The flag defaults to false, so a NameHolder is posted on every exit until something
        // stores true under that key.
        if (!MMKV.defaultMMKV().getBoolean("share_guide_have_show_all", false)) {
            EventBus.getDefault().post(new NameHolder());
        }
        reportPlayTime();
        ShareHelper.getInstance().releaseActivity();
    }

    private void reportPlayTime() {
        final long endTime = System.currentTimeMillis();
        // Skips reporting when onCreate never set the start time or the clock moved backwards.
        // Example: 95,500 ms elapsed gives 95500 / 1000 = 95, sent as the string "95"; integer
        // division drops the remainder, so runs under one second report "0".
        if (startTime > 0 && endTime > startTime) {
            String muchTime = "" + (endTime - startTime) / 1000;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", gameName);
                jsonObject.put("playtime", muchTime);
                EventReporter.getInstance().reportWithJson("key_smallgame_play_time", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is shown when sharing begins.
     */
    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // Shows a fixed toast for a completed share on any target.
        Toast.makeText(this, "成功了", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        // QQ and QZONE errors show the share_no_qq message; every other target falls into the
        // share_no_wx branch.
        if (share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.QZONE)) {
            Toast.makeText(this, this.getResources().getText(com.zensavan.R.string.share_no_qq), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, this.getResources().getText(com.zensavan.R.string.share_no_wx), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A cancelled share is ignored, and the user stays in the game.
     */
    @Override
    public void onCancel(SHARE_MEDIA share_media) {

    }
}
