/*
 * Hosts three pages (recommend, attention, raiders) in a ViewPager with a custom tab strip.
 * initView calls bindViews, which builds the parallel title and fragment lists, hands them to
 * FindGroupPageAdapter, links the tabs to the pager, and then calls setupTabs. setupTabs styles
 * each tab and installs a listener that enlarges and recolors the selected tab. The listener also
 * clears red dots tracked through CacheFlags. EventBus events switch pages from outside: a
 * VideoModel with a URL opens page 1, and the string "FINDGROUPPAGE0" opens page 0. Registration
 * happens in onCreateView and is undone in onDestroy.
 */
package com.quick.gamebox.find;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cache.flags.CacheFlags;

import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.view.tablayout.CustomTabLayout;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.tabfragment.AttentionFragment;
import com.quick.gamebox.tabfragment.FindFragment;
import com.quick.gamebox.video.events.VideoModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindGroupFragment extends BaseFragment {
    private ViewPager                      viewPager;
    private CustomTabLayout tabLayout;
    private FindGroupPageAdapter pageAdapter;
    /**
     * Position in this list is the tab position. indexOfTitle and the position checks in the tab
     * listener rely on titles and fragments having the same order.
     */
    private List<String>                   titles              = new ArrayList<>();
    private List<Fragment>                 fragments           = new ArrayList<>();

    /**
     * These strings serve both as tab text and as lookup keys for indexOfTitle.
     */
    private String                         recommendTitle      = "推荐";
    private String                         attentionTitle      = "关注";
    private String                         raidersTitle        = "攻略";

    /**
     * Returns the tab position for a title, or -1 when it is absent. After bindViews, recommend
     * maps to 0, attention to 1 and raiders to 2. The two-entry rebuild runs only if titles is
     * null, and then raiders yields -1.
     */
    private int indexOfTitle(String text) {
        if (null == titles) {
            titles = new ArrayList<>();
            titles.add(recommendTitle);
            titles.add(attentionTitle);
        }
        return titles.indexOf(text);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        // Must stay paired with the unregister in onDestroy. onCreateView runs again when the pager re-attaches
        // this fragment, so it registers only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_find;
    }

    /**
     * Nothing is loaded lazily here; each child page handles its own content.
     */
    @Override
    protected void onLazyLoad() {
    }

    @Override
    protected void initView(View view) {
        bindViews(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this fragment is hidden, only the child page currently in the pager is told it is
        // hidden. The pager index is used directly into fragments, so both must share ordering.
        if (!isVisibleToUser) {
            if(fragments != null && fragments.size() > 0 && viewPager != null) {
                int position = viewPager.getCurrentItem();
                fragments.get(position).setUserVisibleHint(isVisibleToUser);
            }
        }else{
            EventReporter.getInstance().reportEvent("KEY_FIND_GROUP_TAB_SHOW");
        }
       }

    /**
     * Builds the titles list fresh, but appends to the existing fragments list rather than
     * replacing it.
     */
    private void bindViews(View view) {
        viewPager = view.findViewById(R.id.game_group_pager);
        tabLayout = view.findViewById(R.id.game_group_title);
        titles = new ArrayList<>();
        titles.add(recommendTitle);
        titles.add(attentionTitle);
        titles.add(raidersTitle);

        // Page order: 0 is FindFragment, 1 is AttentionFragment, 2 is SortGroupFragment.
        // setCurrentItem(1) in the VideoModel handler and the position checks in the tab listener
        // assume this order.
        fragments.add(new FindFragment());
        fragments.add(new AttentionFragment());
        fragments.add(new SortGroupFragment());
        pageAdapter = new FindGroupPageAdapter(getChildFragmentManager(), fragments, titles);
        // A limit equal to the page count keeps every page alive instead of rebuilding them on
        // swipe.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(pageAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // This must follow setupWithViewPager, because the tabs that setupTabs styles are created
        // from the adapter's page titles there.
        setupTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the one-time registration in onCreateView, so the bus no longer
        // delivers events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * POSTING runs this on the posting thread. Since it changes the pager, posters must be on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventThread(VideoModel model) {
        // Any VideoModel with a non-empty URL switches to page 1, the attention page. Events
        // without a URL, or events before the pager exists, are ignored.
        if (viewPager != null && !TextUtils.isEmpty(model.getUrl())) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Receives every String posted on the bus. Only an exact "FINDGROUPPAGE0" acts, moving to page
     * 0, and all other strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventString(String msg) {
        if (viewPager != null && !TextUtils.isEmpty(msg)) {
            if(msg.equals("FINDGROUPPAGE0")) {
                viewPager.setCurrentItem(0);
            }
        }
    }

    private void setupTabs() {

        // The recommend tab gets the selected style (20sp, title color) because the pager starts
        // on page 0. The other tabs get the unselected style (16sp, 333333).
        CustomTabLayout.TabItem item1 = tabLayout.getTabAt(indexOfTitle(recommendTitle));
        if (item1 != null) {
            item1.setCustomView(R.layout.game_group_tab);
            View tabImage = item1.getCustomView().findViewById(R.id.tab_text);
            TextView tabText = (TextView) tabImage;
            tabText.setText(recommendTitle);
            tabText.setTextSize(20);
            tabText.setTextColor(getActivity().getResources().getColor(R.color.color_common_title_text));
        }

        CustomTabLayout.TabItem item2 = tabLayout.getTabAt(indexOfTitle(attentionTitle));
        if (item2 != null) {
            item2.setCustomView(R.layout.game_group_tab);
            View tabImage = item2.getCustomView().findViewById(R.id.tab_text);
            View  tabImageRed= item2.getCustomView().findViewById(R.id.tab_text_red);
            // 未点过该页签时显示红点
            if(!CacheFlags.isSet("red_point_casual_game")){
                tabImageRed.setVisibility(View.VISIBLE);
            }

            TextView tabText = (TextView) tabImage;
            tabText.setText(attentionTitle);
            tabText.setTextSize(16);
            tabText.setTextColor(getActivity().getResources().getColor(R.color.color_333333));
        }

        // No red-dot check is made here. Selecting this tab later still sets its own flag and
        // hides its tab_text_red view.
        CustomTabLayout.TabItem item3 = tabLayout.getTabAt(indexOfTitle(raidersTitle));
        if (item3 != null) {
            item3.setCustomView(R.layout.game_group_tab);
            TextView tabText = (TextView) item3.getCustomView().findViewById(R.id.tab_text);
            tabText.setText(raidersTitle);
            tabText.setTextSize(16);
            tabText.setTextColor(getActivity().getResources().getColor(R.color.color_333333));
        }

        // The listener switches between the same two styles used above. It assumes every tab
        // already has the custom view set in setupTabs, otherwise getCustomView() would be null.
        tabLayout.addOnTabSelectedListener(new CustomTabLayout.OnTabChangeListener() {
            @Override
            public void onTabSelected(CustomTabLayout.TabItem tab) {
                View tabImage = tab.getCustomView().findViewById(R.id.tab_text);
                TextView tabText = (TextView) tabImage;
                tabText.setTextSize(20);
                tabText.setTextColor(getActivity().getResources().getColor(R.color.color_common_title_text));
                // Position 1 is the attention tab. Marking the flag here hides the dot that
                // setupTabs would otherwise show.
                if (tab.getPosition() == 1) {
                    CacheFlags.setFlag("red_point_casual_game");
                    View  tabImageRed= tab.getCustomView().findViewById(R.id.tab_text_red);
                    tabImageRed.setVisibility(View.GONE);
                }else if (tab.getPosition() == 2) {
                    CacheFlags.setFlag("red_point_smal_game");
                    View  tabImageRed= tab.getCustomView().findViewById(R.id.tab_text_red);
                    tabImageRed.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(CustomTabLayout.TabItem tab) {
                // Restores the unselected look so that only one tab appears highlighted.
                View tabImage = tab.getCustomView().findViewById(R.id.tab_text);
                TextView tabText = (TextView) tabImage;
                tabText.setTextSize(16);
                tabText.setTextColor(getActivity().getResources().getColor(R.color.color_333333));

            }

            // Reselecting the current tab changes nothing.
            @Override
            public void onTabReselected(CustomTabLayout.TabItem tab) {

            }
        });
    }

}
