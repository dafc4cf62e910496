/*
 * Pager adapter over a list of PagerItem that gives each page's fragment and title.
 */
package com.quick.gamebox.base.fragmentpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class FixedFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<PagerItem> pages = null;

	public FixedFragmentPagerAdapter(FragmentManager fm, List<PagerItem> pages) {
		super(fm);
		// The list is kept by reference; FragmentViewPager clears it through getPages.
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int i) {
		return pages.get(i).getFragment();
	}

	@Override
	public int getCount() {

        return pages == null ? 0 : pages.size();
    }
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (pages != null && pages.size() == getCount()) {
			return pages.get(position).getTitle();
		}else {
			return "";
		}
	}
	/**
	 * PagerItem does not override hashCode, so the ID follows item identity: a new item at the
	 * same position gets a new fragment.
	 */
	@Override
	public long getItemId(int position) {
		// give an ID different from position when position has been changed
		return pages.get(position).hashCode();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes every notifyDataSetChanged rebuild all pages.
		return PagerAdapter.POSITION_NONE;
	}

	public List<PagerItem> getPages() {
		
		return pages;
	}

}
