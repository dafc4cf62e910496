/*
 * Hosts the recorder's home screen: a two-page pager with local videos and settings, a tab bar, a
 * floating record button, and a batch-delete header that takes the tab bar's place. onCreate wires
 * the views and adapter first, then applies the launch intent, registers a local broadcast
 * receiver and subscribes to EventBus; onDestroy undoes these. Tab switches arrive as an intent
 * extra key_tab, a local broadcast or an EventBus string, and all of them resolve to pager
 * positions 0 and 1. The adapter stores the page on screen in currentFragment, and the close,
 * delete and back handlers read it to drive the videos page's batch-delete mode.
 */
package com.zensavan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.zensavan.base.BaseFragment;
import com.zensavan.config.DurecConfig;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.notification2.NotificationHelper;
import com.zensavan.notification2.ProgressNotification;
import com.zensavan.notification.view.HeadsUpWindowFactory;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.setting.RecoderSettingsFragment;
import com.zensavan.videoandsetting.HomeViewModel;
import com.zensavan.videoandsetting.videos.local.LocalVideosFragment;
import com.zensavan.videoandsetting.view.LpRecorderViewPager;
import com.zensavan.videoandsetting.view.VideoEditProgressView;
import com.zensavan.videoandsetting.view.homepage.HomePageRecView;
import com.zensavan.welcome.WelcomControl;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends QuitBaseActivity {

    private ImageView backImage;
    private TextView messageText;
    private ImageView closeImage;
    private ImageView deleteImage;
    private LinearLayout titleLayout;
    private LinearLayout deleteLayout;

    /**
     * Pages in pager order, built once in initViews; this order must match the names in tabKeys.
     */
    private List<BaseFragment> fragments;

    private HomePagerAdapter pagerAdapter;
    private LpRecorderViewPager viewPager;
    /**
     * Matches the record button's visibility only as set by handleIntent; page changes and the
     * receiver change the view without updating this flag.
     */
    public boolean recVisible = true;
    private View toolsView;
    private List<String> tabKeys = null;

    /**
     * Maps a tab name to its pager position, building the name list on first use. Because the list
     * mirrors createFragments, "localVideos" gives 0 and "settings" gives 1, while a null or
     * unknown name gives -1, which handleIntent and the receiver treat as no switch.
     */
    private int getTabIndex(String key) {
        if (tabKeys == null) {
            tabKeys = new ArrayList<>();
            tabKeys.add("localVideos");
            tabKeys.add("settings");
        }
        return tabKeys.indexOf(key);
    }

    /**
     * Set by the adapter's setPrimaryItem to the page in front; null until the pager first lays
     * out its pages.
     */
    private Fragment currentFragment;
    /**
     * Becomes true once the record-button guidance is shown; nothing in this class sets it back to
     * false.
     */
    public boolean guidanceShowing = false;

    private VideoEditProgressView addAdsProgressView;
    private ProgressNotification homeGuide;

    /**
     * Order matters here: the cutout mode is applied before inflating, and initViews must run
     * before handleIntent, which returns early while viewPager is null and otherwise uses recView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyDisplayCutout();
        setContentView(R.layout.durec_home_layout);

        initViews();
        initProgressView();
        handleIntent(getIntent());
        registerReceivers();
        // Clears any posted notification of type SCENE_GUIDE whenever this screen is created.
        NotificationHelper.cancelByType(getApplicationContext(), "SCENE_GUIDE");

        observeSettingDot();

        // Paired with the unregister in onDestroy so string events stop reaching a destroyed
        // activity.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs only on Android P and later and only while the stored cutout height is still 0; it lets
     * content extend into the short-edge cutout and then stores the measured height.
     */
    private void applyDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (DurecConfig.getInstance(this).getOns() == 0) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(params);

                // Posted so that the measurement runs on a later pass of the main thread, after
                // the decor view is attached, rather than during onCreate.
                getWindow().getDecorView().post(this::saveCutoutHeight);
            }
        }
    }

    private void saveCutoutHeight() {
        int height = DisplayUtils.getCutoutHeight(getWindow().getDecorView());
        DurecConfig.getInstance(this).setOns(height);
    }

    private void observeSettingDot() {
        // The ViewModel is scoped to this activity, and the observer is tied to its lifecycle, so
        // dot updates arrive only while the activity is started.
        HomeViewModel viewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        viewModel.getSettingDotValue().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                setSettingDotVisible(visible);
            }
        });
    }

    /**
     * Ignores a null value and also the case where no settings tab exists, leaving settingRedPoint
     * null.
     */
    private void setSettingDotVisible(Boolean v) {
        if (v != null && settingRedPoint != null) {
            settingRedPoint.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the progress view with empty text; homeGuide is created here but not used elsewhere
     * in this class.
     */
    private void initProgressView() {
        addAdsProgressView = findViewById(R.id.durec_home_add_ads_progress_view);
        addAdsProgressView.setProgressText("");
        homeGuide = new ProgressNotification(this);
    }

    /**
     * Starts the welcome flow and clears its flag straight away; only when no welcome is due does
     * it check for an update, so one call never shows both. This method runs when the EventBus
     * string "checkWelcomeAndUpdate" arrives.
     */
    public void checkWelcomeAndUpdate() {
        if (DurecConfig.getInstance(this).isShowWelcome()) {
            WelcomControl.getInstance().start(this);
            DurecConfig.getInstance(this).hideWelcome();
        } else if (RecorderLauncher.needsUpdate()) {
            RecorderLauncher.showUpdate(this, true);
        }
    }

    /**
     * Shows the record-button guidance only while the isHrcbg flag is unset, then sets the flag. A
     * later guidance broadcast therefore finds the flag set and does nothing.
     */
    private void showRecGuidance() {
        if (!DurecConfig.getInstance(this).isHrcbg()) {
            recView.showGuidanceWindow();
            guidanceShowing = true;
            recView.setOnDismissListener(HomeActivity::noopHandler);
            DurecConfig.getInstance(this).markHrcbgShown();
        }
    }

    /**
     * Dismiss listener that ignores the notifier, so dismissing the guidance triggers no further
     * work here.
     */
    private static void noopHandler(DismissNotifier dismissNotifier) {
    }

    /**
     * Uses the in-process LocalBroadcastManager, so only senders inside this app reach the
     * receiver; it is unregistered in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelvalix.recorder.action.change_home_tab");
        filter.addAction("action_share_video_to_ytb");
        filter.addAction("com.duapps.rec.homepage.rec");
        filter.addAction("com.duapps.rec.homepage.recbtn.guidance");
        filter.addAction("com.duapps.rec.batch.delete.mode");
        filter.addAction("com.duapps.rec.notification.guide.heads.up");
        filter.addAction("com.duapps.rec.living");
        filter.addAction("action_share_promoted_video_to_ytb");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Applies a launch or new intent by selecting the tab named by key_tab and then showing or
     * hiding the record button from the isAsrbh flag. For example, key_tab "settings" gives index
     * 1 and selects the settings page, while a missing extra gives -1 and leaves the page as it
     * is.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || viewPager == null) {
            return;
        }

        String key = intent.getStringExtra("key_tab");
        int tabIndex = getTabIndex(key);
        if (tabIndex >= 0) {
            viewPager.setCurrentItem(tabIndex);
        }

        if (DurecConfig.getInstance(this).isAsrbh()) {
            recView.setVisibility(View.VISIBLE);
            recVisible = true;
        } else {
            recView.setVisibility(View.GONE);
            recVisible = false;
        }
    }

    /**
     * Position 0 holds the videos page and position 1 the settings page, which is the order
     * getTabIndex and onEventThread rely on.
     */
    private List<BaseFragment> createFragments() {
        List<BaseFragment> fragments = new ArrayList<>();
        LocalVideosFragment videosFragment = LocalVideosFragment.create();
        fragments.add(videosFragment);
        RecoderSettingsFragment settingsFragment = RecoderSettingsFragment.newInstance();
        fragments.add(settingsFragment);
        return fragments;
    }
    private View settingRedPoint;

    private XTabLayout tabLayout;


    private void initViews() {
        viewPager = (LpRecorderViewPager) findViewById(R.id.durec_view_pager);
        tabLayout = (XTabLayout) findViewById(R.id.durec_home_tab_bar);

        fragments = createFragments();
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // A limit of 5 is larger than the two pages, so neither fragment is torn down when the
        // user swipes between them.
        viewPager.setOffscreenPageLimit(5);
        // Builds the tabs from the adapter, so it has to follow setAdapter; the icon and custom
        // view below are then set on tabs that already exist.
        tabLayout.setupWithViewPager(viewPager);
        XTabLayout.Tab videosTab = tabLayout.getTabAt(getTabIndex("localVideos"));
        if (videosTab != null) {
            videosTab.setIcon(R.drawable.durec_local_video_icon_selector);
        }

        XTabLayout.Tab settingTab = tabLayout.getTabAt(getTabIndex("settings"));
        if (settingTab != null) {
            settingTab.setCustomView(R.layout.recoder_home_setting_tab);
            // The red dot appears while any required permission is missing and is hidden once all
            // of them are granted.
            boolean show = AppPermissionChecker.getInstance().hasAllPermissions(this);
            settingRedPoint = settingTab.getCustomView().findViewById(R.id.setting_tab_red_point);
            settingRedPoint.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        recView = (HomePageRecView) findViewById(R.id.durec_home_recorder_button);
        titleLayout = (LinearLayout) findViewById(R.id.titleLy);
        deleteLayout = (LinearLayout) findViewById(R.id.deleteLy);
        backImage = (ImageView) findViewById(R.id.backImg);
        closeImage = (ImageView) findViewById(R.id.closeBtn);
        messageText = (TextView) findViewById(R.id.msgTv);
        deleteImage = (ImageView) findViewById(R.id.deleteImg);

        // The back arrow finishes the activity directly and skips the double-press check in
        // onBackPressed.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Leaves batch-delete mode only when the videos page is in front and already in that mode;
        // otherwise the tap does nothing.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentFragment instanceof LocalVideosFragment){
                    LocalVideosFragment f = (LocalVideosFragment) currentFragment;
                    if(f.isBatchDeleteMode()){
                        f.exitBatchDeleteMode();
                    }
                }
            }
        });
        // Deletes only under the same conditions as close: the videos page is in front and in
        // batch-delete mode.
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentFragment instanceof LocalVideosFragment){
                    LocalVideosFragment f = (LocalVideosFragment) currentFragment;
                    if(f.isBatchDeleteMode()){
                        f.deleteVideo();
                    }
                }
            }
        });
    }

    private HomePageRecView recView;

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    protected String getAffinity() {
        return "subscription";
    }

    @Override
    public String getActivityAlias() {
        return "HomeActivity";
    }

    /**
     * Checks permissions again every time the activity resumes, so the red dot reflects any change
     * made while the user was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean show = AppPermissionChecker.getInstance().hasAllPermissions(this);
        if (settingRedPoint != null) {
            settingRedPoint.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A reused instance gets the same tab and record-button handling as onCreate; setIntent is not
     * called, so getIntent still returns the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        Log.d("MMMMMM", "onNewIntent");

    }

    /**
     * Releases the receiver, recorder helper, page listener, record view and EventBus subscription
     * before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        VideoRecordHelper.release(getApplicationContext());
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }
        if (recView != null) {
            recView.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts at 0, so the first back press is always far more than 1000 ms after it and shows the
     * toast.
     */
    private long lastBackPressTime;

    /**
     * Back first leaves batch-delete mode if it is on. Otherwise a second press within 1000 ms
     * exits: a press at 5000 ms stores that time, another at 5600 ms (a gap of 600) exits, but one
     * at 6200 ms (a gap of 1200) stores the new time and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if(currentFragment instanceof LocalVideosFragment){
            LocalVideosFragment f = (LocalVideosFragment) currentFragment;
            if(f.isBatchDeleteMode()){
                f.exitBatchDeleteMode();
                return;
            }
        }

        if (System.currentTimeMillis() - lastBackPressTime < 1000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serves the page list to the pager and also listens to page changes on the same pager, so it
     * can track the page in front and toggle the record button.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private List<? extends Fragment> fragments;

        public HomePagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * ViewPager calls this for the page now in front; the fragment is stored before delegating
         * so the click and back handlers see the current page.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The record button is visible only on the videos page and hidden on every other
            // position.
            if (position == getTabIndex("localVideos")) {
                recView.setVisibility(View.VISIBLE);
            } else {
                recView.setVisibility(View.GONE);
            }

            if (position == getTabIndex("tools")) {
                toolsView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }


    /**
     * Runs on the main thread, because LocalBroadcastManager delivers there; each branch is chosen
     * by the action string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.pelvalix.recorder.action.change_home_tab", action)) {//切换Tab
                String tabId = intent.getStringExtra("key_tab");
                int index = getTabIndex(tabId);
                if (index != -1 && viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            } else if (TextUtils.equals("com.duapps.rec.homepage.rec", action)) {//rec视图隐藏与显示
                DurecConfig.getInstance(context).isAsrbh();
                // A missing rec_visible extra counts as false, so the batch-delete header replaces
                // the tabs. The count defaults to 1; for example, extra_batch_count 3 passes "3"
                // into the selected-count string.
                if (intent.getBooleanExtra("rec_visible", false)) {
                    tabLayout.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    recView.setVisibility(View.VISIBLE);
                    viewPager.setScrollable(true);
                } else {
                    tabLayout.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.VISIBLE);
                    recView.setVisibility(View.GONE);
                    int count = intent.getIntExtra("extra_batch_count",1);
                    messageText.setText(getString(R.string.durec_selected_count,String.valueOf(count)));

                    // Turns off swiping so the user cannot leave the videos page while the delete
                    // header is showing.
                    viewPager.setScrollable(false);
                }

            }else if(TextUtils.equals("com.duapps.rec.batch.delete.mode", action)){
            } else if (TextUtils.equals("com.duapps.rec.homepage.recbtn.guidance", action)) {//展示rec guidance
                showRecGuidance();
            } else if (TextUtils.equals("com.duapps.rec.notification.guide.heads.up", action)) {//展示notification guidance
                HeadsUpWindowFactory.createActions(HomeActivity.this);
            }
        }
    };

    /**
     * Passes the result to every fragment held by the support manager, and only when the result is
     * RESULT_OK; cancelled results reach none of them here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Static entry point that sends the guidance broadcast only while the isHrcbg flag is unset;
     * showRecGuidance then checks the flag again before showing anything.
     */
    public static void sendGuidanceBroadcast(Context context) {
        boolean show = DurecConfig.getInstance(context).isHrcbg();
        if (!show) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.duapps.rec.homepage.recbtn.guidance"));
        }
    }


    /**
     * POSTING runs this on the thread that posted the string, and it changes the pager directly.
     * The hard-coded positions 0 and 1 match getTabIndex, and any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(String event) {
        if (event.equals("localVideos")) {
            viewPager.setCurrentItem(0);
        } else if (event.equals("settings")) {
            viewPager.setCurrentItem(1);
        } else if(event.equals("checkWelcomeAndUpdate")) {
            checkWelcomeAndUpdate();
        }
    }
}
