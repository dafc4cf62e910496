/*
 * ViewPager that can switch off swiping and can size its height to its tallest child. When
 * scrolling is off, both touch handlers return false without calling ViewPager, so swipes never
 * change the page. IllegalArgumentException and IllegalStateException thrown by ViewPager's touch
 * handling are swallowed, and the event is reported as not handled.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class LpRecorderViewPager extends ViewPager {
    private boolean isScrollable = true;
    private boolean isWrapContent = false;

    public LpRecorderViewPager(Context context) {
        super(context);
    }

    public LpRecorderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        isScrollable = scrollable;
    }

    public void setWrapContent(boolean isWrapContent) {
        this.isWrapContent = isWrapContent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child present is measured with unlimited height and the pager is forced to the
        // tallest one, so children of 120, 300 and 200 px give an exact height of 300; with no
        // children the height becomes 0.
        if (isWrapContent) {
            int height = 0;
            for(int i = 0; i < getChildCount(); i++){
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if(h > height){
                    height = h;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isTouchEvent = false;
        try {
            // Returning false here leaves the event to the parent and stops this pager from
            // claiming the gesture.
            if (isScrollable) {
                if (super.onTouchEvent(ev)) {
                    isTouchEvent = true;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {

        }
        return isTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isInterceptTouchEvent = false;
        try {
            if (isScrollable) {
                if (super.onInterceptTouchEvent(ev)) {
                    isInterceptTouchEvent = true;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {

        }
        return isInterceptTouchEvent;
    }
}
