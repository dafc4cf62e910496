/*
 * Hosts the app's main tabbed screen and coordinates its ads, dialogs and event-driven navigation.
 * initFragments builds the pager from tab items whose presence depends on two MMKV flags,
 * key_game_is_open and open_tab_game: with either flag set the order is game, find, tools, task,
 * mine, otherwise only tools and mine, and every index-based tab switch here relies on that order.
 * A splash ad is loaded on create and again from the base class's release hook; paused and
 * pendingAdShow carry a loaded ad across onPause and onResume, and adShowing blocks back presses
 * while it plays. EventBus subscriptions switch tabs, clear unread dots, rebuild the tabs or add a
 * floating red-packet button, whose click leads to a reward ad and a one-day grant through
 * AddDaysApi.
 */
package com.quick.gamebox;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cache.flags.CacheFlags;
import com.ak.AkWallpaper;
import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.jalmezo.mbox.helper.log.MBoxHelper;
import com.quick.gamebox.ad.FindVideoAdController;
import com.quick.gamebox.ad.NewWealAdController;
import com.quick.gamebox.ad.SignAdController;
import com.quick.gamebox.ad.SplashAdController;
import com.quick.gamebox.ad.SplashVideoAdController;
import com.quick.gamebox.api.AddDaysApi;
import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.base.fragmentpager.FragmentViewPager;
import com.quick.gamebox.base.fragmentpager.PagerItem;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.AkGuideDialogManager;
import com.quick.gamebox.find.FindGroupFragment;
import com.quick.gamebox.game.GameGroupFragment;
import com.quick.gamebox.game.casual.CasualGameManager;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.EmptyMarker;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.permission.PermissionUtils;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.UmengEventReporter;
import com.quick.gamebox.tabfragment.MineFragment;
import com.quick.gamebox.tabfragment.TaskFragment;
import com.quick.gamebox.utils.AdHelper;
import com.quick.gamebox.utils.AnalyticsTracker;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.StatusBarUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.utils.fragmentBackHandler.BackHandlerUtils;
import com.quick.gamebox.video.events.VideoModel;
import com.quick.gamebox.view.floatingview.FloatingMagnetView;
import com.quick.gamebox.view.floatingview.FloatingView;
import com.quick.gamebox.view.floatingview.MagnetViewListener;
import com.zensavan.HomeFragment;
import com.tencent.mmkv.MMKV;
import com.umeng.socialize.UMShareAPI;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {


    /**
     * Tab items are created once and reused, so their fragments and initial unread counts survive
     * when initFragments rebuilds tabList.
     */
    PagerItem gameTab;
    PagerItem findTab;
    PagerItem toolsTab;
    PagerItem taskTab;
    PagerItem mineTab;
    private FragmentViewPager viewPager;
    /**
     * Rebuilt on each initFragments call. The last entry is always mineTab, which is why size() -
     * 1 is used to reach the mine tab button.
     */
    private List<PagerItem> tabList;
    private LinearLayout adContainer;
    /**
     * Hosts the splash ad and sits inside adContainer, which is shown and hidden around each
     * splash display.
     */
    private FunAdView splashAdView;
    /**
     * Hosts the reward ad started from the floating red-packet dialog.
     */
    private FunAdView redAdView;
    /**
     * True from the splash ad's onAdShow until its close or error. While true, onBackPressed does
     * nothing, so the ad can't be dismissed with back.
     */
    private boolean adShowing;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the detach in onStop, so the floating view is attached only while this
        // activity is visible.
        FloatingView.get().attach(this);
    }

    /**
     * Read from the launching intent's splashAdIsShow extra. When true, onCreate skips the first
     * splash load because one was already shown before this screen.
     */
    private boolean splashAdShown;

    /**
     * 退出时间
     */
    private long lastBackPressTime;

    /**
     * Set in onPause and cleared in onResume. An ad that finishes loading while this is true is
     * deferred rather than shown.
     */
    private boolean paused = false;
    /**
     * Set when a splash ad loads during a pause. onResume then shows it once and clears the flag.
     */
    private boolean pendingAdShow = false;

    private String logTag = "MainActivitylog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any use of it inside the base class's onCreate
        // already sees true.
        needBackgroundCheck = true;
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated. It restarts through
        // SplashActivity and returns early, so none of the setup below runs for this instance.
        if (savedInstanceState != null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        EventReporter.getInstance().reportEvent("KEY_HOME_ONCREATE1");
        StatusBarUtils.setTranslucent(this, true);
        EventReporter.getInstance().reportEvent("KEY_HOME_ONCREATE2");
        EventBus.getDefault().register(this);
        EventReporter.getInstance().reportEvent("KEY_HOME_ONCREATE3");
        // Must be read before initSplashAd, which decides from it whether to load a splash ad now.
        splashAdShown = getIntent().getBooleanExtra("splashAdIsShow", false);
        initFragments();
        adContainer = findViewById(R.id.ad_ly);
        splashAdView = findViewById(R.id.ad_view);
        redAdView = findViewById(R.id.red_adview);
        EventReporter.getInstance().startSession();
        EventReporter.getInstance().reportClass(this.getClass().getSimpleName());

        // An earlier agreement stored in MMKV is copied into the person_guide_grant cache flag, so
        // the privacy dialog below is skipped for users who already agreed.
        boolean agreeAndRead = MMKV.defaultMMKV().decodeBool("agree_and_read", false);
        if (agreeAndRead) {
            CacheFlags.setFlag("person_guide_grant");
        }
        Logger.logDebug(logTag, "KEY_AGREE_AND_READ is == " + agreeAndRead);
        if (!CacheFlags.isSet("person_guide_grant")) {
            showPrivacyDialogIfNeeded();
        }

        DialogUtils.getInstance().checkUpdate(this);

        requestPhoneStatePermission();

        String sourcePkg = getIntent().getStringExtra("sourcepkg");
        Logger.logDebug(logTag, "back pkg is == " + sourcePkg);
        if (!TextUtils.isEmpty(sourcePkg)) {
            // Stopping the casual game for the returning package runs through ThreadUtils' post
            // rather than inline in onCreate.
            ThreadUtils.getInstance().post(() -> openSourceGameFromIntent(sourcePkg));

        }
        // Cleared here so that a splash ad loading before the first onResume is shown rather than
        // deferred.
        paused = false;
        initSplashAd();
        updateTaskRedDot();

        // A user counts as VIP when the stored day count is above zero. For example, 3 reports
        // isvip true, while 0 or a missing key reports false.
        int vipLeftDay = MMKV.defaultMMKV().getInt("vip_left_day", 0);
        JSONObject json = new JSONObject();
        try {
            json.put("isvip", vipLeftDay > 0);
            EventReporter.getInstance().reportWithJson("KEY_USER_ISVIP", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as openSourceGame. It is used from onCreate for the sourcepkg extra of the
     * launching intent.
     */
    private static void openSourceGameFromIntent(String sourcePkg) {
        CasualGameManager.getInstance().stopCasualGame(sourcePkg);
    }

    @Override
    protected void release() {
        super.release();
        Logger.logError("showFromHomeBack", "====================================showFromHomeBack");
        if (hasReadyAd()) {
            showSplashAd();
        } else {
            loadSplashAd();
        }
        updateTaskRedDot();
    }

    private void showPrivacyDialogIfNeeded() {
        // When key_game_is_open is set, the privacy dialog is never shown from here, even if the
        // grant flag is missing.
        boolean gameOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
        MBoxHelper.debug(logTag, "Lc 配置===" + gameOpen);
        if (gameOpen) {
            return;
        }
        EventReporter.getInstance().reportEvent("key_privacy_dialog_show");
        DialogUtils.getInstance().showPrivacyDialog(MainActivity.this, new DialogUtils.DialogListener() {
            @Override
            public void onCancel() {
                super.onCancel();
                // Declining the privacy dialog closes the main screen.
                MainActivity.this.finish();
            }
        });
    }


    private void showAkGuideDialog() {
        // AkGuideDialogManager decides how often the guide appears. recordShowTime at the end
        // stores this showing whether or not the user confirms.
        if (!AkGuideDialogManager.shouldShowAkGuide(this)) return;
        EventReporter.getInstance().reportEvent("key_akguidedialogb_show");
        DialogUtils.getInstance().showGuideDialog(this, new DialogUtils.DialogListener() {
            @Override
            public void onConfirm() {
                EventReporter.getInstance().reportEvent("key_akguidedialogb_click");
                // Registered only on confirm. From then on, an unread change from AkWallpaper puts
                // a notify mark on the mine tab. The listener is removed in onDestroy.
                AkWallpaper.addListener(unreadListener);
                String[] storagePerms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                // With both storage permissions already granted the wallpaper flow starts
                // directly. Otherwise it starts from onRequestPermissionsResult after the request.
                if (PermissionUtils.hasPermissions(MainActivity.this, storagePerms)) {
                    startWallpaperActivity();
                } else {
                    requestStoragePermission();
                }
            }

            @Override
            public void onCancel() {

            }
        });

        AkGuideDialogManager.recordShowTime(this);
    }

    private void requestStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//判断系统版本
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {  //先判断用户授权的权限
                // Uses request code 10, the same code as requestPhoneStatePermission.
                // onRequestPermissionsResult tells the two apart by looking for
                // READ_EXTERNAL_STORAGE among the returned permission names.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 10);                   // 请求权限
                // Nothing is requested below API 23 or when both permissions are already granted.
                return;
            }
        }
    }


    private void requestPhoneStatePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//判断系统版本
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {  //先判断用户授权的权限
                // A phone-state-only request returns no READ_EXTERNAL_STORAGE entry, so its result
                // never launches the wallpaper flow.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The launch depends only on READ_EXTERNAL_STORAGE appearing in the permissions array.
        // grantResults is not consulted.
        if (requestCode == 10) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                    startWallpaperActivity();
                }
            }
        }
    }

    private void startWallpaperActivity() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.wallpaper4);
        // A false return from AkWallpaper is reported to the user as a short toast.
        boolean success = AkWallpaper.startWallpaperActivity(this, 200, bitmap);
        if (!success) {
            Toast.makeText(MainActivity.this, "startWallpaperActivity failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session start and KEY_HOME_SHOW are reported on every resume, including the first one
        // after onCreate.
        AnalyticsTracker.trackRetention();
        EventReporter.getInstance().startSession();
        EventReporter.getInstance().reportEvent("KEY_HOME_SHOW");
        UmengEventReporter.reportOnceDelegate(UmengEventReporter.homeShowEvent);
        new AnalyticsTracker.EventBuilder().send("KEY_HOME_SHOW_AF");
        paused = false;
        // Shows a splash ad that finished loading while the activity was paused. The flag is
        // cleared afterwards, so the ad is shown at most once.
        if (pendingAdShow) {
            showSplashAd();
            pendingAdShow = false;
        }

        // getIntent() still returns the launching intent here, because onNewIntent does not call
        // setIntent. The task tab extra is removed once handled, so this switch happens only once.
        String tab = getIntent().getStringExtra("key_tab");
        Logger.logDebug(logTag, "onresume  getStringExtra key_tab is ==" + tab);
        if (!TextUtils.isEmpty(tab) && tab.equalsIgnoreCase("tab_task")) {
            getIntent().removeExtra("key_tab");
            // The task tab exists only when one of these flags is set. With neither flag set, the
            // extra is still consumed but no switch happens.
            if (MMKV.defaultMMKV().getBoolean("open_tab_game", false) || MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
                if (viewPager != null) {
                    // The switch runs 2000 ms later on a Handler bound to the main thread.
                    new Handler().postDelayed(() -> {
                        switchToTaskTab();
                    }, 2000);
                }
            }

        }

    }


    private void switchToTaskTab() {
        // Index 3 is the task tab only in the five-tab layout: game 0, find 1, tools 2, task 3,
        // mine 4.
        viewPager.setmViewPager(3);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tab = intent.getStringExtra("key_tab");
        String sourcePkg = intent.getStringExtra("sourcepkg");
        Logger.logDebug("onNewIntent", "back pkg is == " + sourcePkg);
        if (!TextUtils.isEmpty(sourcePkg)) {
            // Stopping the casual game for the returning package runs through ThreadUtils' post,
            // as in onCreate.
            ThreadUtils.getInstance().post(() -> openSourceGame(sourcePkg));

        }
        if (!TextUtils.isEmpty(tab)) {
            Logger.logDebug(logTag, "onNewIntent getStringExtra key_tab is == " + tab);
            boolean gameOpen = MMKV.defaultMMKV().getBoolean("key_game_is_open", false)
                    || MMKV.defaultMMKV().getBoolean("open_tab_game", false);
            // With either flag set, 2 is the tools tab. With no optional tabs the list is
            // tools, mine, so the tools tab is 0.
            if (gameOpen) {
                viewPager.setmViewPager(2);
            } else {
                viewPager.setmViewPager(0);
            }
            // The tools tab is selected first. For these two values the requested entry is then
            // stored under key_extry_type. tab_task overrides the selection with the task tab when
            // that tab exists.
            if (tab.equals("localVideos")) {
                MMKV.defaultMMKV().encode("key_extry_type", "localVideos");
            } else if (tab.equals("settings")) {
                MMKV.defaultMMKV().encode("key_extry_type", "settings");
            } else if (tab.equalsIgnoreCase("tab_task")) {
                if (gameOpen) {
                    viewPager.setmViewPager(3);
                }

            }
        }

    }


    private static void openSourceGame(String sourcePkg) {
        CasualGameManager.getInstance().stopCasualGame(sourcePkg);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the floating view attached in onStart.
        FloatingView.get().detach(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        Logger.logDebug(logTag, "onPause");
    }

    private void initSplashAd() {
        Logger.logError(logTag, "splashAdIsShow==" + splashAdShown + "isAdSdkInitialized()");
        // The load is skipped when the launching intent reported a splash ad as already shown.
        // release can still load one later.
        if (!splashAdShown) {
            loadSplashAd();
        }
    }

    /**
     * Receives splash load results from SplashAdController. A load error is only logged, so the ad
     * container stays hidden.
     */
    private AdLoadListener splashAdListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(String adUnitId) {
            Logger.logDebug(logTag, "doloadSplashAd onAdLoaded===" + adUnitId);
            // Because paused is false between onResume and onPause, an ad loaded in that window is
            // shown immediately. Otherwise it waits for the next onResume.
            if (!paused) {
                showSplashAd();
            } else {
                pendingAdShow = true;
            }
        }

        @Override
        public void onError(String error) {
            Logger.logDebug(logTag, "onError===" + error);
        }
    };

    private void loadSplashAd() {
        Logger.logError(logTag, "doloadSplashAd   " + SplashAdController.getCurrentAdId() + "     list:" + splashAdListener);
        SplashAdController.loadAd(this, splashAdListener);
    }

    /**
     * Both SplashAdController checks must pass. release uses the result to pick between showing
     * now and loading first.
     */
    private boolean hasReadyAd() {
        return SplashAdController.isSplashReady() && SplashAdController.isCurrentReady();
    }

    private void showSplashAd() {
        boolean canShowStaticAdOrVideoAd = SplashAdController.isSplashReady();
        Logger.logError(logTag, "canShowStaticAdOrVideoAd===" + canShowStaticAdOrVideoAd + "isAdReadyStaticOrVideo===" + SplashAdController.isCurrentReady());
        // Returns early unless both checks pass, so a call from onResume or a load callback with
        // nothing ready does nothing.
        if (!canShowStaticAdOrVideoAd || !SplashAdController.isCurrentReady()) return;
        String adId;
        // The static splash ad is preferred. The video ad is used only when the static one isn't
        // ready, and with neither ready nothing is shown.
        if (FunAdManager.getInstance().isAdReady(SplashAdController.getStaticAdId())) {
            adId = SplashAdController.getStaticAdId();
        } else if (FunAdManager.getInstance().isAdReady(SplashVideoAdController.getAdId())) {
            adId = SplashVideoAdController.getAdId();
        } else {
            return;
        }
        // The access is reported before the pause check, so it is counted even when the activity
        // is paused and the ad is not shown.
        AdHelper.reportAccessToShow(adId);
        if (paused) {
            adContainer.setVisibility(View.GONE);
            // Clears any pending show, so a pause at this point drops the ad instead of deferring
            // it.
            pendingAdShow = false;
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
        // rewardAdListener is the callback for the splash ad. It sets adShowing and hides the
        // container again on close or error.
        FunAdManager.getInstance().showAd(this, splashAdView, adId, rewardAdListener);
    }

    private AkWallpaper.Listener unreadListener = new AkWallpaper.Listener() {
        @Override
        public void onChanged(boolean unRead) {
            if (unRead) {
                // The last tab is always mineTab, so an unread wallpaper change marks the mine
                // tab.
                viewPager.getTabButton(tabList.size() - 1).setUnreadNotify(0);
            }
        }
    };

    private void initFragments() {
        Logger.logDebug("SplashManager", "MainActivity is initFragments");
        viewPager = findViewById(R.id.fragment_viewpager);
        // A fresh list is built on every call, which lets onUpdateEvent re-evaluate the MMKV flags
        // and rebuild the pager.
        tabList = new ArrayList<>();

        if (gameTab == null) {
            gameTab = new PagerItem();
            gameTab.setTitle(getString(R.string.tab_game));
            gameTab.setSelectedImage(getResources().getDrawable(R.mipmap.game_select));
            gameTab.setUnselectedImage(getResources().getDrawable(R.mipmap.game));
            gameTab.setFragment(new GameGroupFragment());
        }
        boolean openGameTab = MMKV.defaultMMKV().getBoolean("open_tab_game", false);

        // The flags are read here, so a change to them only affects the tabs after initFragments
        // runs again.
        if (openGameTab || MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {


            tabList.add(gameTab);
        }

        if (findTab == null) {
            findTab = new PagerItem();
            findTab.setTitle(getString(R.string.tab_find));
            findTab.setSelectedImage(getResources().getDrawable(R.mipmap.find_select));
            findTab.setUnselectedImage(getResources().getDrawable(R.mipmap.find));
            findTab.setFragment(new FindGroupFragment());
        }
        Logger.logError("video_use_config", "true");
        if (openGameTab || MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
            tabList.add(findTab);

        }

        if (toolsTab == null) {
            toolsTab = new PagerItem();
            toolsTab.setTitle(getString(R.string.tab_tools));
            toolsTab.setSelectedImage(getResources().getDrawable(R.mipmap.recoder_select));
            toolsTab.setUnselectedImage(getResources().getDrawable(R.mipmap.recoder));
            toolsTab.setFragment(new HomeFragment());
        }
        // Tools is always present. With no flags set it is index 0, which onNewIntent and the
        // page0 event rely on.
        tabList.add(toolsTab);

        if (taskTab == null) {
            taskTab = new PagerItem();
            taskTab.setTitle(getString(R.string.tab_task));
            taskTab.setSelectedImage(getResources().getDrawable(R.mipmap.task_select));
            taskTab.setUnselectedImage(getResources().getDrawable(R.mipmap.task));
            taskTab.setFragment(new TaskFragment());
            // The task tab starts with an unread count of 1 until KEY_TASK_CLICK is stored as
            // true. This is decided only when the item is first created.
            boolean taskClick = MMKV.defaultMMKV().getBoolean("KEY_TASK_CLICK", false);
            if (!taskClick) {
                taskTab.setUnreadCount(1);
            }
        }
        if (openGameTab || MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
            tabList.add(taskTab);
        }
        if (mineTab == null) {
            mineTab = new PagerItem();
            mineTab.setTitle(getString(R.string.tab_mine));
            mineTab.setSelectedImage(getResources().getDrawable(R.mipmap.mine_select));
            mineTab.setUnselectedImage(getResources().getDrawable(R.mipmap.mine));
            boolean gameShow = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
            boolean wallpaperClick = MMKV.defaultMMKV().getBoolean("KEY_WALLPAPERGUIDE_MINE", false);
            // The mine tab starts with one unread mark only when no wallpaper is set,
            // key_game_is_open is true and the mine wallpaper guide hasn't been clicked.
            if (!AkWallpaper.isWallpaperSet() && gameShow && !wallpaperClick) {
                mineTab.setUnreadCount(1);
            }
            mineTab.setFragment(new MineFragment());
        }
        // Added last in every layout, so its index is always tabList.size() - 1.
        tabList.add(mineTab);
        viewPager.setFragments(getSupportFragmentManager(), tabList);
        viewPager.setOnTabChangeListener(new FragmentViewPager.TabChangeListener() {
            @Override
            public void onTabChanged(int position) {
                FloatingMagnetView floatingView = FloatingView.get().getView();
                if (floatingView != null) {
                    String tabTitle = tabList.get(position).getTitle();
                    // The floating view is hidden on the tab titled 福利. On other tabs it is made
                    // visible again only while no new-weal ad has been shown, games are open and
                    // the float hasn't been clicked. If any of these fails, its visibility is left
                    // unchanged.
                    if (tabTitle.equals("福利")) {
                        floatingView.setVisibility(View.GONE);
                    } else {
                        boolean showNewWealAd = MMKV.defaultMMKV().decodeBool("KEY_TASK_NEW_WEAL", false);
                        boolean clickFloatRed = MMKV.defaultMMKV().decodeBool("KEY_FLOAT_RED_CLICEK", false);
                        boolean gameShow = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
                        if (!showNewWealAd && gameShow && !clickFloatRed) {
                            floatingView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a splash ad is playing.
        if (adShowing) return;

        // A visible ad container is hidden before anything else, so this press also goes on to the
        // fragment handlers and the exit check.
        if (adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        }

        // A fragment that handles the back press consumes it, and the exit timer is neither
        // checked nor reset.
        if (BackHandlerUtils.handleBackPress(MainActivity.this)) return;

        //根据本次的点击时间计算时间差并判断是否退出应用
        if ((System.currentTimeMillis() - lastBackPressTime) < 1000) {
            //表示两次点击时间小于1000，退出应用
            super.onBackPressed();
            return;
        } else {
            //点击时间大于1000了，再次记录点击时间
            lastBackPressTime = System.currentTimeMillis();
            // For example, presses at 5000 ms and 5600 ms are 600 ms apart and exit. A second
            // press at 6200 ms is 1200 ms after the first, so it restarts the timer and toasts
            // again.
            Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the share SDK first. Request code 100 is additionally
        // handled for game info.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Read only when requestCode is 100 and the result is RESULT_OK. The game info is then
            // written to GameBoxManager on a new background thread.
            final GameInfo gameInfo = data.getParcelableExtra("extra.game");
            new Thread() {
                public void run() {
                    GameBoxManager.getInstance(MainActivity.this).updateGameInfo(gameInfo);
                };
            }.start();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the EventBus subscriptions registered in onCreate.
        EventBus.getDefault().unregister(this);

        AkWallpaper.removeListener(unreadListener);
        // Releases the find-video ad and the static splash ad held by FunAdManager.
        FunAdManager.getInstance().destroyAd(FindVideoAdController.adId);
        FunAdManager.getInstance().destroyAd(SplashAdController.staticAdId);
        Logger.logDebug(logTag, "onDestroy");
    }

    /**
     * POSTING runs this on whichever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(String event) {
        if (event.equals("updatered")) {
                // updatered clears the notify mark on the mine tab, which is always last.
                viewPager.getTabButton(tabList.size() - 1).setUnreadNotify(0);
        } else if(event.equals("updatetaskred")){
            // size() - 2 is the task tab in the five-tab layout, and the tools tab in the two-tab
            // layout. The bubble is then recomputed from MMKV.
            viewPager.getTabButton(tabList.size() - 2).setUnreadNotify(0);
            updateTaskRedDot();
        }
    }

    /**
     * Delivered on the main thread, because initFragments touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(EmptyMarker event) {
        if (event != null) {
            Logger.logDebug(logTag, "onUpdateEvent update main tab");
            initFragments();
        }
    }

    //控制展示那个选项卡
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder holder) {
        if (holder != null && !TextUtils.isEmpty(holder.getPkg())) {
            // page0 selects the first tab: game in the five-tab layout, tools otherwise.
            if (holder.getPkg().equals("page0")) {
                viewPager.setmViewPager(0);
            } else if (holder.getPkg().equals("SHOWAKDIALOG")) {
                showAkGuideDialog();
            } else if (holder.getPkg().equals("ClOUDGAME")) {
                boolean showNewWealAd = MMKV.defaultMMKV().decodeBool("KEY_TASK_NEW_WEAL", false);
                boolean clickFloatRed = MMKV.defaultMMKV().decodeBool("KEY_FLOAT_RED_CLICEK", false);
                boolean showFixRed = MMKV.defaultMMKV().decodeBool("KEY_FLOAT_RED_SHOW", false);
                boolean gameShow = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);

                // KEY_FLOAT_RED_SHOW is stored as true before the float is added, so later
                // ClOUDGAME events never add a second floating red packet.
                if (!showNewWealAd && gameShow && !clickFloatRed && !showFixRed) {
                    MMKV.defaultMMKV().encode("KEY_FLOAT_RED_SHOW", true);
                    FloatingView.get().add();
                    showFloatingRedPacket();
                    EventReporter.getInstance().reportEvent("KEY_FLOAT_RED_SHOW");
                }
            } else if(holder.getPkg().equals("page3")){
                // page3 is the task tab in the five-tab layout.
                viewPager.setmViewPager(3);
            }
        }
    }

    /**
     * POSTING runs this on the posting thread. A non-empty URL selects index 1, which is the find
     * tab in the five-tab layout.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(VideoModel holder) {
        if (!TextUtils.isEmpty(holder.getUrl())) {
            viewPager.setmViewPager(1);
        }
    }

    private void showFloatingRedPacket() {
        // The click handler preloads the new-weal ad while the dialog is up. The float is removed
        // and KEY_FLOAT_RED_CLICEK is stored right after the dialog opens, whatever the user
        // chooses.
        FloatingView.get().listener(new MagnetViewListener() {

            @Override
            public void onRemove(FloatingMagnetView view) {

            }

            @Override
            public void onClick(FloatingMagnetView magnetView) {
                EventReporter.getInstance().reportEvent("KEY_FLOAT_RED_CLICK");
                //点击浮球展示弹窗
                NewWealAdController.loadAd(MainActivity.this);
                EventReporter.getInstance().reportEvent("KEY_FLOAT_RED_DIALOG_SHOW");
                DialogUtils.getInstance().showRedDialog(MainActivity.this, new DialogUtils.DialogListener() {
                    @Override
                    public void onConfirm() {
                        EventReporter.getInstance().reportEvent("KEY_FLOAT_RED_DIALOG_CLICK");
                        showRewardAd();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                //相同的逻辑，点击浮球之后不再显示
                FloatingView.get().remove();
                MMKV.defaultMMKV().encode("KEY_FLOAT_RED_CLICEK", true);
            }
        });

    }

    private void showRewardAd() {
        // The container is made visible before loading. If the load or the show fails, it is
        // hidden again.
        redAdView.setVisibility(View.VISIBLE);
        // A ready ad is shown directly. Otherwise it is loaded first and shown from onAdLoaded.
        if (NewWealAdController.canShow() && NewWealAdController.isAdReady()) {
            showRewardAdInternal();
        } else {
            NewWealAdController.loadAd(this, new AdLoadListener() {
                @Override
                public void onAdLoaded(String adUnitId) {
                    showRewardAdInternal();
                }

                @Override
                public void onError(String error) {
                    redAdView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 展示浮层广告
     */
    private void showRewardAdInternal() {
        NewWealAdController.showAd(this, redAdView, new FunAdCallback() {
            @Override
            public void onAdShow(String funAdInfo) {
                // Setting KEY_TASK_NEW_WEAL on show keeps the floating button from reappearing on
                // tab changes. It also makes updateTaskRedDot show the bubble until the user signs
                // today.
                MMKV.defaultMMKV().putBoolean("KEY_TASK_NEW_WEAL", true);
            }

            @Override
            public void onAdError(String errorMessage) {
                redAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(String funAdInfo) {

            }

            @Override
            public void onAdClose(String funAdInfo) {
                redAdView.setVisibility(View.GONE);
                // The one-day grant is requested on close, whether or not onRewardedVideo fired.
                // Success shows the days toast, and failure shows the server message.
                AddDaysApi signHttpApi = new AddDaysApi();
                signHttpApi.addDays(1, new AddDaysApi.AddDaysCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        //显示天数到账Toast
                        ToastUtils.showDaysToast();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        ToastUtils.showToastWithDuration(errorMsg, Toast.LENGTH_SHORT);
                    }
                });
                // Runs right after the request is started, not after its result arrives.
                updateTaskRedDot();
            }

            @Override
            public void onRewardedVideo(String videoId) {

            }
        });
    }

    /**
     * Does nothing before initFragments has created viewPager.
     */
    private void updateTaskRedDot() {
        boolean show = MMKV.defaultMMKV().decodeBool("KEY_TASK_RED_SHOW", false);
        boolean showNewWealAd = MMKV.defaultMMKV().decodeBool("KEY_TASK_NEW_WEAL", false);
        if (viewPager != null) {
            // For example, with KEY_TASK_RED_SHOW false and KEY_TASK_NEW_WEAL true, the bubble
            // shows until SignAdController reports a sign-in today. With both false it stays
            // hidden.
            boolean shouldShow = (showNewWealAd || show) && !SignAdController.hasSignedToday();
            viewPager.setBubbleShow(shouldShow);
            if (shouldShow) {
                EventReporter.getInstance().reportEvent("KEY_TASK_SIGN_SHOW");
            }
        }

    }


    /**
     * Callback for splash ads shown from showSplashAd, not for the red-packet reward ad.
     */
    private FunAdCallback rewardAdListener = new FunAdCallback() {
        @Override
        public void onAdShow(String funAdInfo) {
            Logger.logDebug(logTag, "onAdShow=====" + funAdInfo);
            adShowing = true;
            // Records the splash display with SplashAdController.
            SplashAdController.recordShow();
        }

        @Override
        public void onAdError(String errorMessage) {
            Logger.logDebug(logTag, "onAdError=====" + errorMessage);
            adShowing = false;
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onAdClicked(String funAdInfo) {

        }

        @Override
        public void onAdClose(String funAdInfo) {
            // Destroys the closed ad by the id passed to the callback. The container is hidden and
            // back presses are allowed again.
            FunAdManager.getInstance().destroyAd(funAdInfo);
            Logger.logDebug(logTag, "onAdClose=====" + funAdInfo);
            adContainer.setVisibility(View.GONE);
            adShowing = false;
        }

        @Override
        public void onRewardedVideo(String videoId) {
            Logger.logDebug(logTag, "onRewardedVideo=====" + videoId);
        }
    };

}
