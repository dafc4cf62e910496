/*
 * Serves a ViewPager from a list of prebuilt page views, using each View itself as the page key,
 * so isViewFromObject is an identity check.
 */
package com.cmcm.cmgame.gamedata;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页适配器
 */
public class TabPagerAdapter extends PagerAdapter {

    private List<View> pageViews = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pageViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view here lets instantiateItem add the same view again later without a
        // parent conflict.
        container.removeView((View) object);
    }

    /**
     * Both lists are matched by position; titles must be at least as long as views, or
     * getPageTitle throws for the extra pages.
     */
    public void setTabs(List<View> views, List<String> titles) {
        pageViews.clear();
        pageViews.addAll(views);
        pageTitles.clear();
        pageTitles.addAll(titles);

        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
