/*
 * Builds the home screen lazily around a two-page pager, with local videos at index 0 and settings
 * at index 1, tied to a tab bar. lazyInit from the base class builds the views, shows the welcome
 * once or starts the launcher, then registers a local broadcast receiver and observes the
 * setting-dot LiveData. The receiver switches tabs, swaps the tab bar for a batch-delete header
 * and shows the recorder-button guidance. onResume refreshes the settings red dot and consumes a
 * stored entry type from MMKV. The pager adapter records the visible page in currentFragment, and
 * the close and delete buttons act on that page.
 */
package com.zensavan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.zensavan.base.BaseFragment;
import com.zensavan.base.LayzBaseFragment;
import com.zensavan.config.DurecConfig;
import cache.flags.CacheFlags;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.notification2.NotificationHelper;
import com.zensavan.notification.view.HeadsUpWindowFactory;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.setting.RecoderSettingsFragment;
import com.zensavan.videoandsetting.HomeViewModel;
import com.zensavan.videoandsetting.videos.local.LocalVideosFragment;
import com.zensavan.videoandsetting.view.LpRecorderViewPager;
import com.zensavan.videoandsetting.view.VideoEditProgressView;
import com.zensavan.videoandsetting.view.homepage.HomePageRecView;
import com.zensavan.welcome.WelcomControl;
import com.pelvalix.recorder.media.AppContext;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HomeFragment extends LayzBaseFragment {

    public boolean ready = true;
    /**
     * Set to true the first time the recorder-button guidance window is shown from this fragment;
     * nothing here sets it back.
     */
    public boolean guidanceShown = false;
    private LpRecorderViewPager viewPager;
    private View settingRedPoint;
    private XTabLayout tabLayout;
    private View toolsTabView;
    /**
     * Filled on first use by indexOfTab; its order has to match the page order built by
     * createFragments.
     */
    private List<String> tabNames = null;
    private boolean dataLoaded = false;
    /**
     * Updated by the adapter's setPrimaryItem each time the pager settles on a page; it stays null
     * until then.
     */
    private Fragment currentFragment;
    private View rootView;
    private HomePageRecView recorderButton;
    private VideoEditProgressView addAdsProgressView;

    private LinearLayout titleLayout;
    private LinearLayout deleteLayout;
    private ImageView backImage;
    private ImageView closeButton;
    private TextView messageText;
    private ImageView deleteImage;


    private HomePagerAdapter pagerAdapter;
    private LpRecorderViewPager containerPager;
    /**
     * Page fragments in tab order, shared with the adapter and created once in initViews.
     */
    private List<BaseFragment> fragments;

    private boolean resumed2 = false;
    private boolean dismissed = false;

    /**
     * Builds the name list on the first call, then returns the position of the name: "localVideos"
     * gives 0, "settings" gives 1, and any other name, including null, gives -1, which callers
     * treat as no tab.
     */
    private int indexOfTab(String tabName) {
        if (tabNames == null) {
            tabNames = new ArrayList<>();
            tabNames.add("localVideos");
            tabNames.add("settings");
        }
        return tabNames.indexOf(tabName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so that the cutout mode is already on the window when the layout
        // is measured.
        setupDisplayCutout();
        rootView = inflater.inflate(R.layout.durec_home_layout, container, false);

        // Opening home removes any scene-guide notifications that are still shown.
        NotificationHelper.cancelByType(AppContext.getContext(), "SCENE_GUIDE");
        if (RecorderLauncher.isNotificationNeeded()) {
            RecorderLauncher.launchNotification(getActivity());
        }

        return rootView;
    }

    /**
     * Each time the page becomes visible, it sets a cache flag if the permission checker reports
     * no grant, then logs an analytics event that carries the storage-permission state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null && !AppPermissionChecker.getInstance().isGranted(AppContextHolder.getContext())) {
                CacheFlags.setFlag(WindowPermissionConfig.showWindowPermissionDialogKey);
            }
            if (getContext() != null) {
                boolean installDurec = com.zensavan.andpermission.AndPermission.hasPermission(getContext(), com.zensavan.andpermission.Permissions.PermissionGroups.storage);
                JSONObject data = new JSONObject();
                try {
                    // Concatenating with an empty string turns the boolean into "true" or "false";
                    // any JSON or analytics exception is swallowed so that the visibility change
                    // still completes.
                    data.put("per", "" + installDurec);
                    Analytics.getInstance().onEvent("KEY_RECODER_TAB_SHOW", data);
                } catch (Exception e) {
                }
            }
        }
        RecorderLog.logDebug("homefragment", "setUserVisibleHint is == " + isVisibleToUser);
    }

    /**
     * Acts only on API 28 and later, and only while the stored inset from getOns() is 0. It sets
     * short-edge cutout mode and posts the inset read to the decor view, so the read runs after
     * layout. A nonzero stored inset skips this on later creations; a measured 0 repeats the work
     * next time.
     */
    private void setupDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getActivity() != null && DurecConfig.getInstance(getActivity()).getOns() == 0) {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getActivity().getWindow().setAttributes(lp);
            getActivity().getWindow().getDecorView().post(() -> applyTopInset());
        }
    }

    private void applyTopInset() {
        // Persists the measured top inset through setOns, and that value is the gate checked in
        // setupDisplayCutout.
        int topInset = DisplayUtils.getTopInset(getActivity().getWindow().getDecorView());
        DurecConfig.getInstance(getActivity()).setOns(topInset);
    }

    private void observeSettingDot() {
        // The ViewModel and the observer are both scoped to this fragment, so updates stop when
        // the fragment's lifecycle ends.
        ViewModelProviders.of(this).get(HomeViewModel.class).getSettingDotValue().observe(this, (dotVisible) -> {
            updateSettingDot(dotVisible);
        });
    }

    private void updateSettingDot(Boolean dotVisible) {
        // A null value is ignored, and so is the case where the settings tab was missing and the
        // dot was never found.
        if (dotVisible != null && settingRedPoint != null) {
            settingRedPoint.setVisibility(dotVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void initAdsProgressView() {
        addAdsProgressView = rootView.findViewById(R.id.durec_home_add_ads_progress_view);
        addAdsProgressView.setProgressText("");
    }

    /**
     * The welcome has priority: the first time, it is shown over containerPager and hideWelcome
     * records this, so later calls fall through to the launcher check. A single call never does
     * both.
     */
    public void tryLazyInit() {
        if (DurecConfig.getInstance(getActivity()).isShowWelcome()) {
            WelcomControl.getInstance().show(containerPager, this);
            DurecConfig.getInstance(getActivity()).hideWelcome();
        } else if (RecorderLauncher.isAllNeeded()) {
            RecorderLauncher.launchApp(getActivity(), true);
        }
    }

    private void showRecorderGuidance() {
        // Guarded by a stored flag that is set right after showing, so the guidance window appears
        // at most once per stored config.
        if (!DurecConfig.getInstance(getActivity()).isHrcbg()) {
            recorderButton.showGuidanceWindow();
            guidanceShown = true;
            recorderButton.setOnDismissListener((dismissed) -> {
                ignoreEvent(dismissed);
            });
            DurecConfig.getInstance(getActivity()).markHrcbgShown();
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts from inside this process
     * arrive. Because registration happens in lazyInit, broadcasts sent before the lazy set-up are
     * not seen.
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

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    private void handleEntryType() {
        // Before the lazy set-up (tools tab not yet shown) there is no pager: a stored type is dropped.
        String type = viewPager == null ? "" : MMKV.defaultMMKV().getString("key_extry_type", "");
        // With a pager present, "localVideos" maps to page 0 and "settings" to page 1, matching
        // createFragments; an empty or unknown type leaves the page unchanged.
        if (type.equals("localVideos")) {
            viewPager.setCurrentItem(0);
        } else if (type.equals("settings")) {
            viewPager.setCurrentItem(1);
        }
        // the entry type is consumed once
        MMKV.defaultMMKV().encode("key_extry_type", "");
    }

    /**
     * The order of this list fixes the page indexes, and it must stay aligned with the names in
     * indexOfTab.
     */
    private List<BaseFragment> createFragments() {
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(LocalVideosFragment.create());
        fragments.add(RecoderSettingsFragment.newInstance());
        return fragments;
    }

    private void initViews() {
        viewPager = rootView.findViewById(R.id.durec_view_pager);
        tabLayout = rootView.findViewById(R.id.durec_home_tab_bar);
        containerPager = rootView.findViewById(R.id.container);
        fragments = createFragments();
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // With two pages, a limit of 1 keeps both page fragments alive, so switching tabs does not
        // recreate either page.
        viewPager.setOffscreenPageLimit(1);
        // Creates one tab per adapter page, which is why tabs are looked up by the page index from
        // indexOfTab.
        tabLayout.setupWithViewPager(viewPager);
        XTabLayout.Tab tab = tabLayout.getTabAt(indexOfTab("localVideos"));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_local_video_icon_selector);
        }
        tab = tabLayout.getTabAt(indexOfTab("settings"));
        if (tab != null) {
            tab.setCustomView(R.layout.recoder_home_setting_tab);
            // The red dot shows only while the permission checker reports no grant; onResume and
            // the LiveData observer keep it current afterwards.
            boolean granted = AppPermissionChecker.getInstance().isGranted((Context) getActivity());
            settingRedPoint = tab.getCustomView().findViewById(R.id.setting_tab_red_point);
            settingRedPoint.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
        recorderButton = rootView.findViewById(R.id.durec_home_recorder_button);
        titleLayout = rootView.findViewById(R.id.titleLy);
        deleteLayout = rootView.findViewById(R.id.deleteLy);
        backImage = rootView.findViewById(R.id.backImg);
        closeButton = rootView.findViewById(R.id.closeBtn);
        messageText = rootView.findViewById(R.id.msgTv);
        deleteImage = rootView.findViewById(R.id.deleteImg);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close and delete buttons only do something while the visible page is the
                // local-videos fragment and it is in batch delete mode.
                if (currentFragment instanceof LocalVideosFragment) {
                    LocalVideosFragment localVideoFragment = (LocalVideosFragment) currentFragment;
                    if (localVideoFragment.isBatchDeleteMode()) {
                        localVideoFragment.exitBatchDeleteMode();
                    }
                }
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment instanceof LocalVideosFragment) {
                    LocalVideosFragment localVideoFragment = (LocalVideosFragment) currentFragment;
                    if (localVideoFragment.isBatchDeleteMode()) {
                        Analytics.getInstance().onEvent("recoder_videolist_edit_delete");
                        localVideoFragment.deleteVideo();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed2 = true;
        boolean granted = AppPermissionChecker.getInstance().isGranted((Context) getActivity());
        if (settingRedPoint != null) {
            settingRedPoint.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
        // Runs on every resume, so an entry type stored while the fragment was away is applied and
        // cleared the next time it comes back.
        handleEntryType();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.pelvalix.recorder.action.change_home_tab", action)) {
                String tabName = intent.getStringExtra("key_tab");
                // A missing or unknown key_tab extra gives -1 and is ignored.
                int index = indexOfTab(tabName);
                if (index != -1) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                    }
                }
            } else if (TextUtils.equals("com.duapps.rec.homepage.rec", action)) {
                DurecConfig.getInstance(context).isAsrbh();
                // The view fields used here are set because registerReceivers runs after initViews
                // in lazyInit. A true rec_visible restores the tab bar and the recorder button;
                // false shows the delete header.
                if (intent.getBooleanExtra("rec_visible", false)) {
                    tabLayout.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    recorderButton.setVisibility(View.VISIBLE);
                    viewPager.setScrollable(true);
                } else {
                    tabLayout.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.VISIBLE);
                    recorderButton.setVisibility(View.GONE);
                    // The count defaults to 1 when the extra is absent and is passed as a string
                    // into the selected-count format.
                    int count = intent.getIntExtra("extra_batch_count", 1);
                    messageText.setText(getString(R.string.durec_selected_count, String.valueOf(count)));
                    // Stops page swiping while items are being selected, so the visible page
                    // cannot change during a batch delete.
                    viewPager.setScrollable(false);
                }
            } else if (TextUtils.equals("com.duapps.rec.batch.delete.mode", action)) {
                // ignored
            } else if (TextUtils.equals("com.duapps.rec.homepage.recbtn.guidance", action)) {
                showRecorderGuidance();
            } else if (TextUtils.equals("com.duapps.rec.notification.guide.heads.up", action)) {
                HeadsUpWindowFactory.createActions(getActivity());
            }
        }
    };

    @Override
    protected void lazyInit() {
        // The order matters: initViews sets the view fields and containerPager that the welcome,
        // the receiver and the dot observer all use afterwards.
        initViews();
        tryLazyInit();
        initAdsProgressView();
        registerReceivers();
        observeSettingDot();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static void ignoreEvent(DismissNotifier e) {

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in lazyInit and detaches the adapter listener before the
        // views go away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        VideoRecordHelper.cleanUpOldRecords(AppContext.getContext());
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }
        if (recorderButton != null) {
            recorderButton.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A RESULT_OK result is passed on to every fragment in the activity's own fragment manager;
     * other result codes are not passed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            for (final Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Serves the page fragments and also listens for page changes, so it can show or hide the
     * recorder button for the selected page.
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

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager is settling on before the base class updates its primary
            // item.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }


        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter uses this id to tag each page fragment, so the id is tied to
            // the fragment instance rather than to its position.
            return fragments.get(position).hashCode();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The recorder button is shown only on the local-videos page, index 0, and is hidden
            // on every other page.
            if (position == HomeFragment.this.indexOfTab("localVideos")) {
                recorderButton.setVisibility(View.VISIBLE);
            } else {
                recorderButton.setVisibility(View.GONE);
            }

            if (position == HomeFragment.this.indexOfTab("tools")) {
                toolsTabView.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every item as removed on
            // notifyDataSetChanged, so all pages are rebuilt.
            return POSITION_NONE;
        }

    }

    /**
     * Starts the main activity named by class in this package and passes tabType as key_tab. The
     * flags reuse a running instance at the top of the task and allow a start from a non-activity
     * context. When DeviceInfo.isVivo() is true, the activity is started directly; otherwise the
     * intent is sent through a PendingIntent with request code 2, which FLAG_UPDATE_CURRENT
     * refreshes with these extras.
     */
    public static void launchHomeTab(Context c, String tabType) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(c.getPackageName(), "com.quick.gamebox.MainActivity"));
        intent.putExtra("key_tab", tabType);
        if (DeviceInfo.isVivo()) {
            try {
                c.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(c, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.send();

            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
