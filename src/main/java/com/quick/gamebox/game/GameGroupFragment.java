/*
 * Hosts the game section: a ViewPager with three child pages tied to a custom tab layout, plus
 * share and search icons. setupTabs gives each tab a custom view with its title, a size and color
 * set by position, and a red dot. For tabs 1 and 2 the dot stays until the tab is first selected,
 * which is recorded in CacheFlags. EventBus handlers, registered from onCreateView until
 * onDestroy, switch pages, show a timed guide text, open the share guide, or show a one-time VIP
 * tip. That tip depends on KEY_RECEIVE_VIP, which GameFragment writes.
 */
package com.quick.gamebox.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import cache.flags.CacheFlags;

import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.adapter.GameGroupPageAdapter;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.holder2.NumberHolder;
import com.quick.gamebox.game.holder2.PlainMarker;
import com.quick.gamebox.game.view.tablayout.CustomTabLayout;
import com.quick.gamebox.report.EventReporter;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameGroupFragment extends BaseFragment {

    private ViewPager viewPager;
    private CustomTabLayout tabLayout;
    private GameGroupPageAdapter pageAdapter;
    private List<String> tabTitles = null;
    /**
     * The three tab titles in page order; setupTabs finds each tab by passing its title to
     * indexOfTab.
     */
    private String tabTitleFirst = "云游戏";
    private String tabTitleSecond = "休闲";
    private String tabTitleThird = "小游戏";
    private ImageView shareIcon;
    private TextView guideText;
    private ImageView searchIcon;

    /**
     * Returns the position of `title` among the three tab titles: 0, 1 or 2, or -1 when it is none
     * of them.
     */
    private int indexOfTab(String title) {

        // Because indexOf returns the first match, titles appended by later calls do not change
        // the result: tabTitleSecond gives 1 on every call.
        if (tabTitles == null)
            tabTitles = new ArrayList<>();

        tabTitles.add(tabTitleFirst);
        tabTitles.add(tabTitleSecond);
        tabTitles.add(tabTitleThird);
        return tabTitles.indexOf(title);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_group_game;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        initViews(fragmentView);
        // Guarded because the view may be created again on the same fragment, which stays
        // registered until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return fragmentView;
    }

    private void initViews(View fragmentView) {
        viewPager = fragmentView.findViewById(R.id.game_group_pager);
        tabLayout = fragmentView.findViewById(R.id.game_group_title);
        shareIcon = fragmentView.findViewById(R.id.group_share_icon);
        guideText = fragmentView.findViewById(R.id.casual_game_guide);
        searchIcon = fragmentView.findViewById(R.id.icon_search);


        // The order here fixes the positions used below: 0 is GameFragment, 1 is
        // CasUalGameFragment, 2 is NewSmallGameFragment.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new GameFragment());
        fragments.add(new CasUalGameFragment());
        fragments.add(new NewSmallGameFragment());
        pageAdapter = new GameGroupPageAdapter(getChildFragmentManager(), fragments, tabTitles);
        // A limit of 3 with three pages keeps each page's fragment alive once created, so
        // switching tabs does not destroy and rebuild them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(pageAdapter);
        // Linking the pager creates the tabs that setupTabs then customizes, so setupTabs has to
        // run after this line.
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();

        shareIcon.setOnClickListener(v -> showShareDialog(v));


        searchIcon.setOnClickListener(v -> openSearch(v));
    }

    private void showShareDialog(View v) {
        FragmentManager manager = this.getChildFragmentManager();
        ShareGudieDialogFragment sharegudieDialogFragment = new ShareGudieDialogFragment();
        // Shown through the child fragment manager, so the dialog is tied to this fragment rather
        // than the activity.
        sharegudieDialogFragment.show(manager, "FRAGMENT_TAG");
        EventReporter.getInstance().reportEvent("home_share_icon_click");
    }

    private void openSearch(View v) {
        startActivity(new Intent(getActivity(), GameSearchActivity.class));
        EventReporter.getInstance().reportEvent("key_search_btn_click");
    }

    private void setupTabs() {
        // Each of the three blocks gives its tab the game_group_tab layout, the title, the style
        // for its position and the red-dot check; they differ only in the title used.
        CustomTabLayout.TabItem firstTab = tabLayout.getTabAt(indexOfTab(tabTitleFirst));
        if (firstTab != null) {
            firstTab.setCustomView(R.layout.game_group_tab);
            TextView textView = (TextView) firstTab.getCustomView().findViewById(R.id.tab_text);
            TextView textViewRed = (TextView) firstTab.getCustomView().findViewById(R.id.tab_text_red);
            textView.setText(tabTitleFirst);
            updateTabStyle(firstTab, textView);
            updateRedPoint(firstTab,textViewRed);
        }

        CustomTabLayout.TabItem secondTab = tabLayout.getTabAt(indexOfTab(tabTitleSecond));
        if (secondTab != null) {
            secondTab.setCustomView(R.layout.game_group_tab);
            TextView textView = (TextView) secondTab.getCustomView().findViewById(R.id.tab_text);
            TextView textViewRed = (TextView) secondTab.getCustomView().findViewById(R.id.tab_text_red);
            textView.setText(tabTitleSecond);
            updateTabStyle(secondTab, textView);
            updateRedPoint(secondTab,textViewRed);
        }

        CustomTabLayout.TabItem thirdTab = tabLayout.getTabAt(indexOfTab(tabTitleThird));
        if (thirdTab != null) {
            thirdTab.setCustomView(R.layout.game_group_tab);
            TextView textView = (TextView) thirdTab.getCustomView().findViewById(R.id.tab_text);
            TextView textViewRed = (TextView) thirdTab.getCustomView().findViewById(R.id.tab_text_red);
            textView.setText(tabTitleThird);
            updateTabStyle(thirdTab, textView);
            updateRedPoint(thirdTab,textViewRed);
        }

        // Selecting a tab makes its title 20 sp in the title color. For tabs 1 and 2 it also saves
        // their flag and hides the red dot for good. Unselecting turns the title back to 16 sp in
        // color_333333.
        tabLayout.addOnTabChangeListener(new CustomTabLayout.OnTabChangeListener() {
            @Override
            public void onTabSelected(CustomTabLayout.TabItem tab) {
                TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
                textView.setTextSize(20);
                textView.setTextColor(getActivity().getResources().getColor((R.color.color_common_title_text)));
                if(tab.getPosition() == 1){
                    CacheFlags.setFlag("red_point_casual_game");
                    tab.getCustomView().findViewById(R.id.tab_text_red).setVisibility(View.GONE);
                }else if(tab.getPosition() == 2){
                    CacheFlags.setFlag("red_point_smal_game");
                    tab.getCustomView().findViewById(R.id.tab_text_red).setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(CustomTabLayout.TabItem tab) {
                TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_text);
                textView.setTextSize(16);
                textView.setTextColor(getActivity().getResources().getColor((R.color.color_333333)));
            }

            @Override
            public void onTabReselected(CustomTabLayout.TabItem tab) {

            }
        });

    }

    private void updateRedPoint(CustomTabLayout.TabItem tab, TextView textViewRed) {
        // Only tabs 1 and 2 can turn the dot visible, and only while their flag is unset. Tab 0,
        // and tabs whose flag is set, leave the dot as the layout has it.
        if(tab.getPosition()==1){
            if(!CacheFlags.isSet("red_point_casual_game")){
                textViewRed.setVisibility(View.VISIBLE);
            }
        }else if(tab.getPosition()==2){
            if(!CacheFlags.isSet("red_point_smal_game")){
                textViewRed.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateTabStyle(CustomTabLayout.TabItem tab, TextView textView) {
        // Matches the starting state where page 0 is selected: tab 0 gets the selected 20 sp look,
        // the others 16 sp, as the tab listener applies later.
        if (tab.getPosition() == 0) {
            textView.setTextSize(20);
            textView.setTextColor(getActivity().getResources().getColor((R.color.color_common_title_text)));
        } else {
            textView.setTextSize(16);
            textView.setTextColor(getActivity().getResources().getColor((R.color.color_333333)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isVisibleToUser) {
                // Reports both the tab-show and ad-side show events each time the section becomes
                // visible.
                EventReporter.getInstance().reportEvent("KEY_GAME_TAB_SHOW");
                EventReporter.getInstance().reportAdEvent("GAME_TAB_SHOW");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventThread(PlainMarker marker) {

        // Any PlainMarker shows the guide text and hides it after 6 * 1000 = 6000 ms. The Handler
        // is made on the main thread, where this subscriber runs, so the hide runs there too.
        guideText.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                guideText.setVisibility(View.GONE);
            }
        }, 6 * 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabSelect(NumberHolder number) {
        if (number != null) {
            int value = number.value;
            // A value of -1 selects nothing; any other value switches to that page with a scroll
            // animation. viewPager is null until the view has been created.
            if (value != -1) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(value,true);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareGuideShow(NameHolder holder){
        if (holder == null) {
            return;
        }
        // An empty pkg opens the share guide through show2 with false. ClOUDGAME shows the VIP tip
        // after 500 ms, but only if the reward from GameFragment's experience dialog was received
        // and the tip has not yet been shown.
        if (TextUtils.isEmpty(holder.getPkg())) {
            ShareGudieDialogFragment.show2(getActivity(), false);
        }else if(holder.getPkg().equals("ClOUDGAME")){
            boolean isReceive = MMKV.defaultMMKV().decodeBool("KEY_RECEIVE_VIP", false);
            boolean vipShow = MMKV.defaultMMKV().decodeBool("KEY_CHEERINGTIPS_DIALOG_SHOW", false);
            if(isReceive && !vipShow){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The shown flag is written when the dialog opens, so the tip appears at
                        // most once, even if it is cancelled.
                        MMKV.defaultMMKV().encode("KEY_CHEERINGTIPS_DIALOG_SHOW",true);
                        EventReporter.getInstance().reportEvent("KEY_VIP_TIP_DIALOG_SHOW");
                        DialogUtils.getInstance().showVipTipDialog(getActivity(), new DialogUtils.DialogListener() {
                            @Override
                            public void onConfirm() {
                                EventReporter.getInstance().reportEvent("KEY_VIP_TIP_DIALOG_CLICK");
                                // Confirming posts a NameHolder with pkg page3 on the default bus.
                                NameHolder  nameHolder = new NameHolder();
                                nameHolder.setPkg("page3");
                                EventBus.getDefault().post(nameHolder);

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }, 500);
            }
        }else if(holder.getPkg().equals("page0")){
            // For page0, the name picks the page: casual gives 1, small gives 2, cloud gives 0.
            // Any other name changes nothing.
            if (holder.getName().equals("casual")) {
                viewPager.setCurrentItem(1);
            }else if (holder.getName().equals("small")) {
                viewPager.setCurrentItem(2);
            }else if (holder.getName().equals("cloud")){
                viewPager.setCurrentItem(0);

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register in onCreateView; after this, no bus event reaches the
        // fragment.
        EventBus.getDefault().unregister(this);
    }

}
