/*
 * Draws one equal-width text tab per page of a ViewPager, with a rounded bar under the selected
 * one. Selection lives in currentTab and is synced both ways: tapping a tab moves the pager, and a
 * page change in the pager updates currentTab. Either path recolours the titles and redraws the
 * bar. Tabs are rebuilt from the adapter by notifyDataSetChanged, which setViewPager calls once.
 */
package com.cmcm.cmgame.common.view.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab titles of a ViewPager with an indicator under the selected one.
 */
public class CmSlidingTabLayout extends LinearLayout {
    private ViewPager viewPager;
    private int currentTab;
    private int indicatorColor = 0xFF2196F3;
    /**
     * These sizes and the tab padding are raw pixels, not scaled by density.
     */
    private float indicatorHeight = 6;
    private float indicatorCornerRadius = 3;
    private int textSelectColor = 0xFF222222;
    private int textUnselectColor = 0xFF888888;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CmSlidingTabLayout(Context context) {
        this(context, null);
    }

    public CmSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, which would leave the indicator undrawn.
        setWillNotDraw(false);
    }

    public void setIndicatorColor(int color) { indicatorColor = color; invalidate(); }
    public void setIndicatorHeight(float height) { indicatorHeight = height; invalidate(); }
    public void setIndicatorCornerRadius(float radius) { indicatorCornerRadius = radius; invalidate(); }
    /**
     * Text colours need the tabs recoloured, while the indicator settings only need a redraw.
     */
    public void setTextSelectColor(int color) { textSelectColor = color; updateTabs(); }
    public void setTextUnselectColor(int color) { textUnselectColor = color; updateTabs(); }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
        // An index past the page count still becomes currentTab while the pager stays put. With no
        // tab at that index, onDraw draws no bar.
        if (viewPager != null && viewPager.getAdapter() != null && tab < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(tab);
        }
        updateTabs();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Each call adds another page listener; none is removed here.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateTabs();
            }
        });
        notifyDataSetChanged();
    }

    /** Rebuilds the titles from the pager's adapter. */
    public void notifyDataSetChanged() {
        // Every child is a TextView built below, which updateTabs relies on when it casts them.
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 16, 24, 16);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == currentTab ? textSelectColor : textUnselectColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentTab < getChildCount()) {
            View tab = getChildAt(currentTab);
            paint.setColor(indicatorColor);
            // Spans the selected tab's full width at the bottom edge. A 100 px tall layout with
            // height 6 gets a bar from y 94 to 100.
            RectF rect = new RectF(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight());
            canvas.drawRoundRect(rect, indicatorCornerRadius, indicatorCornerRadius, paint);
        }
    }
}
