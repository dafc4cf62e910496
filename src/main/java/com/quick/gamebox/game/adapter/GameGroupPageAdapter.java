/*
 * Supplies a fixed list of fragments as ViewPager pages. Page ids come from each fragment's
 * hashCode, and every page reports POSITION_NONE. As a result, a notifyDataSetChanged call makes
 * the pager drop all current pages and request them again.
 */
package com.quick.gamebox.game.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GameGroupPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public GameGroupPageAdapter(FragmentManager fragmentManager, List<Fragment> fragments , List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter builds its fragment tag from this id. A new fragment object at the
        // same position therefore gets its own tag instead of reattaching the fragment stored
        // earlier for that position.
        return fragments.get(position).hashCode();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
