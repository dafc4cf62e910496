/*
 * A tab strip over a view pager that shows one cube list page per scene. Construction inflates the
 * layout, applies tab colours and indicator sizes from the UI settings, and wires the adapter,
 * pager and tab layout together. setCubeContext must then supply a context before setTabs builds
 * pages from copies of it. Selecting a page reports its title through ReportEvent.
 */
package com.cmcm.cmgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.cmcm.cmgame.common.view.CmAutofitViewPager;
import com.cmcm.cmgame.common.view.cubeview.componentview.CubeRecyclerView;
import com.cmcm.cmgame.common.view.tablayout.CmSlidingTabLayout;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.gamedata.TabPagerAdapter;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.GameUISettingInfo;
import com.cmcm.cmgame.misc.ui.UiSettingsManager;
import com.cmcm.cmgame.report.ReportEvent;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerView extends LinearLayout {
    private CmSlidingTabLayout tabLayout;
    private CmAutofitViewPager viewPager;
    private TabPagerAdapter adapter;

    /**
     * Template for every page; setTabs copies it once per page, so it must be set before setTabs
     * runs.
     */
    private CubeContainer cubeContext;
    /**
     * A separate copy of the tab titles, read by the page listener to name the selected page.
     */
    private List<String> titles = new ArrayList<String>();

    public TabsPagerView(Context context) {
        super(context);
        init(context);
    }

    public TabsPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabsPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        initViews(context);
    }

    /**
     * Order matters: the views must be found before the settings are applied and before the pager
     * is wired.
     */
    private void initViews(Context context){
        inflateLayout(context);
        applyUiSettings();
        setupViewPager();
    }

    private void inflateLayout(Context context) {
        setVerticalGravity(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cmgame_sdk_classify_tabs_layout, this);

        tabLayout = view.findViewById(R.id.cmgame_sdk_gameClassifyTabLayoutTitle);
        viewPager = view.findViewById(R.id.cmgame_sdk_gameClassifyViewPager);

    }

    private void applyUiSettings() {
        GameUISettingInfo settingInfo = UiSettingsManager.getSettingInfo();
        // With no settings object, the tab layout keeps the defaults from its XML.
        if(settingInfo == null){
            return;
        }

        if(tabLayout != null){
            tabLayout.setIndicatorColor(settingInfo.getTabIndicatorColor());
            tabLayout.setIndicatorHeight(settingInfo.getTabIndicatorHeight());
            tabLayout.setIndicatorCornerRadius(settingInfo.getTabIndicatorCornerRadius());

            tabLayout.setTextSelectColor(settingInfo.getTabTitleTextSelectColor());
            tabLayout.setTextUnselectColor(settingInfo.getTabTitleTextNotSelectColor());
        }

    }

    /**
     * titles, scenes and dataList are parallel lists indexed by page. One page is built per scene,
     * so titles and dataList need at least scenes.size() entries.
     */
    public void setTabs(List<String> titles, List<String>scenes, List<List<CubeLayoutInfo>> dataList) {
        this.titles.clear();
        this.titles.addAll(titles);

        List<View> views = new ArrayList<>();
        for(int i =0;i < scenes.size() ;i++){
            CubeRecyclerView cubeView = new CubeRecyclerView(getContext());
            // Each page gets its own copy, so setting its scene and title does not change the
            // template or other pages. The local name shadows the field.
            CubeContainer cubeContext = this.cubeContext.copy();
            if(cubeContext != null){
                cubeContext.setScene(scenes.get(i));
                cubeContext.setTitle(titles.get(i));
            }
            cubeView.setCubeContext(cubeContext);
            cubeView.setCubeData(dataList.get(i));

            views.add(cubeView);
        }

        tabLayout.setCurrentTab(0);
        // The adapter receives the caller's titles list, while this.titles keeps its own copy.
        adapter.setTabs(views,titles);
        // The offscreen limit equals the page count, so with four pages all four stay alive once
        // created.
        viewPager.setOffscreenPageLimit(views.size());
        // The tab strip is rebuilt only after the adapter holds the new pages and titles.
        tabLayout.notifyDataSetChanged();
    }

    private void setupViewPager(){
        adapter = new TabPagerAdapter();
        viewPager.setAdapter(adapter);
        // The tab layout binds to the pager after the adapter is set, so it sees the adapter from
        // the start.
        tabLayout.setViewPager(viewPager);

        //监听页面选中
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guards against positions beyond the stored titles, such as before setTabs has
                // run.
                if (position < titles.size()) {
                    String gamePageType = titles.get(position);

                    // 滑动切换 ViewPage
                    ReportEvent reportEvent = new ReportEvent();
                    // Only page selections are reported, with the title and the value 1; the
                    // scroll callbacks do nothing.
                    reportEvent.report(gamePageType, 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setCubeContext(CubeContainer cubeContext) {
        this.cubeContext = cubeContext;
    }

}
