/*
 * A TabLayout that, once bound to a ViewPager, walks its whole view tree and gives every TextView
 * the typeface from FontLoader.load with id 2, with fake bold cleared. The walk is posted, so it
 * runs after setupWithViewPager has returned and the tab views added there exist.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zensavan.view.font.FontLoader;

public class LpTabLayout extends TabLayout {

    public LpTabLayout(Context context) {
        super(context);
    }

    public LpTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);

        // Queued on this view's handler, so it runs after the superclass call and the tab views it
        // builds.
        post(new Runnable() {
            @Override
            public void run() {
                modifyAllTextView(LpTabLayout.this);
            }
        });
    }

    protected void modifyAllTextView(final View view) {

        if (view == null) return ;

        // Depth-first: each group is walked into, each leaf TextView is restyled, and other views
        // are left alone.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int index = 0, count = group.getChildCount(); index < count; ++ index) {
                modifyAllTextView(group.getChildAt(index));
            }

        } else if (view instanceof TextView){
            // The typeface is loaded again for each TextView found.
            Typeface tf = FontLoader.load(getContext(), 2);
            TextView textView = (TextView) view;
            textView.setTypeface(tf);
            // Fake bold is cleared so the loaded typeface is drawn as it is.
            textView.getPaint().setFakeBoldText(false);
        }
    }
}
