/*
 * Keeps one TabItem per adapter page, each wrapping a padded FrameLayout that holds a title
 * TextView or a custom view. setupWithViewPager rebuilds the strip from the adapter and installs a
 * page listener. A tap calls TabItem.select, which moves the pager; the pager's onPageSelected
 * then calls selectTab, which updates selectedPosition and notifies listeners. Tabs are built only
 * in setupWithViewPager, so later adapter changes are not reflected until it runs again.
 */
package com.quick.gamebox.game.view.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip bound to a ViewPager: one tab per page with the page title, or a custom view per
 * tab. Tapping a tab shows its page; paging selects the tab and tells the listeners.
 */
public class CustomTabLayout extends LinearLayout {

    public interface OnTabChangeListener {
        void onTabSelected(TabItem tab);

        void onTabUnselected(TabItem tab);

        void onTabReselected(TabItem tab);
    }

    /** One tab: its position and the view shown for it. */
    public class TabItem {
        private final int position;
        private final FrameLayout container;
        /**
         * Null until setCustomView runs; setupWithViewPager gives every tab a title TextView here.
         */
        private View customView;

        TabItem(int position, FrameLayout container) {
            this.position = position;
            this.container = container;
        }

        public int getPosition() {
            return position;
        }

        public View getCustomView() {
            return customView;
        }

        public TabItem setCustomView(int layoutResId) {
            // Inflated against the container to get its layout params but not attached, because
            // setCustomView adds the view.
            return setCustomView(LayoutInflater.from(getContext()).inflate(layoutResId, container, false));
        }

        public TabItem setCustomView(View view) {
            // Replaces any earlier view, so the container holds one child at most.
            container.removeAllViews();
            customView = view;
            container.addView(view);
            return this;
        }

        public boolean isSelected() {
            // Reads the layout's selectedPosition, so it reflects the last selectTab call or the
            // pager position at setup.
            return selectedPosition == position;
        }

        public void select() {
            // With a pager, selection goes through setCurrentItem and comes back through
            // onPageSelected; without one it calls selectTab directly.
            if (viewPager != null) {
                viewPager.setCurrentItem(position);
            } else {
                selectTab(position);
            }
        }
    }

    private final List<TabItem> tabs = new ArrayList<>();
    private final List<OnTabChangeListener> listeners = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int selectedPosition = -1;

    public CustomTabLayout(Context context) {
        this(context, null);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setupWithViewPager(ViewPager pager) {
        // Detaches the listener from any previous pager so that pager no longer drives this strip.
        if (viewPager != null && pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        // The strip is rebuilt from scratch; listeners added through addOnTabChangeListener are
        // kept.
        removeAllViews();
        tabs.clear();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter yields an empty strip and a selectedPosition of -1.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            FrameLayout container = new FrameLayout(getContext());
            container.setPadding(24, 12, 24, 12);
            TabItem tab = new TabItem(i, container);
            TextView title = new TextView(getContext());
            title.setTextColor(0xFF333333);
            CharSequence text = adapter.getPageTitle(i);
            title.setText(text == null ? "" : text);
            tab.setCustomView(title);
            final int position = i;
            // Taps go through tab.select, so tapping and paging share the same path to selectTab.
            container.setOnClickListener(v -> tab.select());
            addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tabs.add(tab);
        }
        // Set directly without notifying listeners, so no listener hears about the initial tab.
        selectedPosition = tabs.isEmpty() ? -1 : pager.getCurrentItem();
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
    }

    public TabItem getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedTabPosition() {
        return selectedPosition;
    }

    public void addOnTabChangeListener(OnTabChangeListener listener) {
        // Duplicates are ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addOnTabSelectedListener(OnTabChangeListener listener) {
        addOnTabChangeListener(listener);
    }

    /**
     * Out-of-range positions are ignored. Listeners are iterated over a copy, so a callback that
     * adds a listener does not break the loop.
     */
    void selectTab(int position) {
        TabItem newTab = getTabAt(position);
        if (newTab == null) {
            return;
        }
        // Same position: only a reselect event, and the selection stays as it is.
        if (position == selectedPosition) {
            for (OnTabChangeListener l : new ArrayList<>(listeners)) l.onTabReselected(newTab);
            return;
        }
        // The old tab is fetched before selectedPosition changes. Listeners hear the unselect
        // first and then the select, and by then isSelected already reports the new tab.
        TabItem oldTab = getTabAt(selectedPosition);
        selectedPosition = position;
        if (oldTab != null) {
            for (OnTabChangeListener l : new ArrayList<>(listeners)) l.onTabUnselected(oldTab);
        }
        for (OnTabChangeListener l : new ArrayList<>(listeners)) l.onTabSelected(newTab);
    }
}
