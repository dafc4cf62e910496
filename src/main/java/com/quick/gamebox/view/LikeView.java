/*
 * Keeps the liked flag and count and redraws its heart-and-number text from them on each setLike.
 * The click listener set in the constructor flips the state before the callback runs, so the
 * callback reads the new values.
 */
package com.quick.gamebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Like button of a video row: a heart and the like count. A tap toggles the like (the count
 * follows) and tells the click callback.
 */
public class LikeView extends AppCompatTextView {

    public interface ClickCallBack {
        void onItemClick();
    }

    private ClickCallBack clickCallBack;
    private boolean liked;
    private int count;
    private int videoId;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            // Both arguments use the old flag: liking at 5 gives true and 6, unliking at 5 gives
            // false and 4.
            setLike(!liked, liked ? count - 1 : count + 1);
            if (clickCallBack != null) {
                clickCallBack.onItemClick();
            }
        });
        render();
    }

    public void setClickCallBack(ClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setLike(boolean liked, int count) {
        this.liked = liked;
        // Clamped so the count never goes below zero, e.g. unliking at 0 stays at 0.
        this.count = Math.max(0, count);
        render();
    }

    public boolean isLiked() {
        return liked;
    }

    public int getCount() {
        return count;
    }

    private void render() {
        setText((liked ? "\u2665 " : "\u2661 ") + count);
        setTextColor(liked ? 0xFFFF3B30 : 0xFF666666);
    }
}
