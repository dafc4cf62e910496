/*
 * Stand-in for com.androidkun:XTabLayout (not served): a frame holding Material's TabLayout, which
 * does the work; XTabLayout.Tab wraps TabLayout.Tab for the members the app calls.
 */
package com.androidkun.xtablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class XTabLayout extends FrameLayout {
    private final TabLayout tabLayout;

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attributes and style are not passed to the inner TabLayout, so the library's own XML
        // attributes have no effect here.
        tabLayout = new TabLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
    }

    public int getTabCount() {
        return tabLayout.getTabCount();
    }

    /** The tab at the index, or null when there is none. */
    public Tab getTabAt(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        // A new wrapper is made on each call, where the library hands back the tab it stores.
        return tab == null ? null : new Tab(tab);
    }

    public static class Tab {
        private final TabLayout.Tab tab;

        Tab(TabLayout.Tab tab) {
            this.tab = tab;
        }

        public Tab setIcon(int resId) {
            tab.setIcon(resId);
            return this;
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public Tab setText(int resId) {
            tab.setText(resId);
            return this;
        }

        public Tab setCustomView(int layoutResId) {
            tab.setCustomView(layoutResId);
            return this;
        }

        public Tab setCustomView(View view) {
            tab.setCustomView(view);
            return this;
        }

        public View getCustomView() {
            return tab.getCustomView();
        }

        public int getPosition() {
            return tab.getPosition();
        }

        public void select() {
            tab.select();
        }
    }
}
