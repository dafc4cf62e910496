/*
 * A RecyclerView that limits fling speed on each axis to 8000 in either direction before the
 * standard fling runs, so hard swipes travel no farther than a fling at that speed.
 */
package com.quick.gamebox.game.view.cardsnap;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class SpeedRecyclerView extends RecyclerView {
    private static final int MAX_FLING_VELOCITY = 8000; // 自定义的最大甩动速度
    public SpeedRecyclerView(Context context) {
        super(context);
    }
    public SpeedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SpeedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean fling(int velocityX, int velocityY) {
        int clampedVelocityX = clampVelocity(velocityX);
        int clampedVelocityY = clampVelocity(velocityY);
        return super.fling(clampedVelocityX, clampedVelocityY);
    }

    /**
     * Example: 12000 becomes 8000, −9500 becomes −8000, and 0 goes through the second branch
     * unchanged.
     */
    private int clampVelocity(int velocity) {
        if (velocity > 0) {
            return Math.min(velocity, MAX_FLING_VELOCITY);
        } else {
            return Math.max(velocity, -MAX_FLING_VELOCITY);
        }
    }
}
