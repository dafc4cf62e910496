/*
 * Supplies the pager's pages and tab titles from lists the caller passes in. It keeps those lists
 * by reference, so changes the caller makes later show up on the next query.
 */
package com.quick.gamebox.find;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FindGroupPageAdapter extends FragmentPagerAdapter {
    private List<Fragment>  fragments   = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public FindGroupPageAdapter(FragmentManager manager, List<Fragment> fragments, List<String> titles) {
        super(manager);
        this.fragments = fragments;
        this.titles = titles;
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
    public CharSequence getPageTitle(int position) {
        // When there are fewer titles than pages, extra positions reuse the first title. For
        // example, with 3 pages and 2 titles, position 2 gets titles.get(0). An empty titles list
        // throws.
        if (position < titles.size()) {
            return titles.get(position);
        } else {
            return titles.get(0);
        }
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by this id. Using the fragment's hashCode ties the
        // stored fragment to the instance rather than to its position.
        return fragments.get(position).hashCode();
    }

    // 返回POSITION_NONE，刷新时重建页面
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
