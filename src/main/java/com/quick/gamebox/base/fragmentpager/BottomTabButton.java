/*
 * Builds a bottom-tab button entirely in code: a vertical layout with an icon frame, a corner
 * badge inside that frame, and a title below. The selected flag chooses the drawable and title
 * color through refresh. A click reports the stored position to the listener.
 */
package com.quick.gamebox.base.fragmentpager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quick.gamebox.cloudgame.streaming.R;

/**
 * One button of the bottom navigation: icon, title and an unread badge.
 */
public class BottomTabButton extends LinearLayout implements View.OnClickListener {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView badgeView;
    /**
     * Either drawable may be null until it is set, and refresh then shows no icon.
     */
    private Drawable selectedImage;
    private Drawable unselectedImage;
    private boolean selected;
    private TabClickListener listener;
    /**
     * Stays 0 until setTabClickListener sets it.
     */
    private int position;

    public BottomTabButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        // Converted with the current density, e.g. 24 dp at density 2.0 gives 48 px.
        int iconSize = dp(24);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackgroundResource(R.drawable.shape_tab_badge);
        badgeView.setVisibility(GONE);
        // The badge is a 10 dp dot pinned to the frame's top-end corner; its text is never set
        // here, only its visibility.
        iconFrame.addView(badgeView, new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.TOP | Gravity.END));
        // The frame is 34 by 28 dp, wider and taller than the 24 dp icon, so the badge sits off
        // the icon's corner.
        addView(iconFrame, new LayoutParams(dp(34), dp(28)));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    private int dp(int value) {
        // The result is truncated to an int, e.g. 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setSelectedImage(Drawable drawable) {
        selectedImage = drawable;
        // Each setter calls refresh, so drawables and the selected state can be set in any order.
        refresh();
    }

    public void setUnselectedImage(Drawable drawable) {
        unselectedImage = drawable;
        refresh();
    }

    public void setSelectedButton(boolean selected) {
        this.selected = selected;
        refresh();
    }

    public boolean isSelectedButton() {
        return selected;
    }

    private void refresh() {
        iconView.setImageDrawable(selected ? selectedImage : unselectedImage);
        // Only the color resource changes with selection; the title text stays the same.
        titleView.setTextColor(getResources().getColor(selected ? R.color.tab_text_selected : R.color.tab_text_normal));
    }

    /** A count above 0 shows the badge; 0 hides it. */
    public void setUnreadNotify(int count) {
        // Negative counts also hide the badge; the number itself is never displayed.
        badgeView.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public boolean isUnreadShown() {
        return badgeView.getVisibility() == VISIBLE;
    }

    public void setTabClickListener(TabClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if (listener != null) {
            listener.onTabClick(position);
        }
    }

    public interface TabClickListener {
        void onTabClick(int position);
    }
}
