/*
 * Seek bar that draws a small mark at each boundary between consecutive sections, underneath the
 * normal track and thumb. setSectionList takes section lengths in progress units. drawSectionMark
 * adds them up and places a mark wherever the running total is still below getMax(), mapping
 * progress to pixels across the thumb's travel. The mark drawable comes from the section_mark_src
 * attribute or from setSectionMark.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zensavan.R;

import java.util.List;

public class SectionMarkSeekBar extends AppCompatSeekBar {
    private Drawable mSectionMark;
    /**
     * Section lengths, not positions; each mark sits at a running sum.
     */
    private List<Integer> mSectionList;

    public SectionMarkSeekBar(Context context) {
        this(context, null);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public SectionMarkSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SectionMarkSeekBar);
        setSectionMark(typedArray.getDrawable(R.styleable.SectionMarkSeekBar_section_mark_src));
        typedArray.recycle();
    }

    /**
     * 设置分段标记
     */
    public void setSectionMark(Drawable sectionMark) {
        mSectionMark = sectionMark;
        invalidate();
    }

    public void setSectionList(List<Integer> sectionList) {
        mSectionList = sectionList;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Marks are drawn first so the track and thumb paint over them.
        drawSectionMark(canvas);
        super.onDraw(canvas);
    }

    /**
     * 画分段标记
     */
    private void drawSectionMark(Canvas canvas) {
        if (mSectionMark == null || mSectionList == null) {
            return;
        }

        if (mSectionList.isEmpty()) {
            return;
        }

        int max = getMax();
        if (max <= 0) {
            return;
        }

        int intrinsicWidth = mSectionMark.getIntrinsicWidth();
        int intrinsicHeight = mSectionMark.getIntrinsicHeight();

        // Bounds are centered on the origin so each mark is centered where it is drawn; a negative
        // intrinsic size gives a half-size of 1, a 2x2 mark.
        int markWidth = intrinsicWidth >= 0 ? intrinsicWidth / 2 : 1;
        int markHeight = intrinsicHeight >= 0 ? intrinsicHeight / 2 : 1;
        mSectionMark.setBounds(-markWidth, -markHeight, markWidth, markHeight);

        // Saved so every translation below is undone before super.onDraw.
        int count = canvas.save();

        int thumbWidth;
        if (getThumb() != null) {
            thumbWidth = getThumb().getIntrinsicWidth();
        } else {
            thumbWidth = 0;
        }

        // 移到起点
        canvas.translate(
                getPaddingLeft() - getThumbOffset() + thumbWidth / 2,
                getHeight() / 2.0F);

        // Pixels per progress unit over the thumb center's travel: 1000 px of travel with max
        // 10000 gives a spacing of 0.1.
        float spacing = ((getWidth() - getPaddingLeft() - getPaddingRight() + 2 * getThumbOffset()) - thumbWidth) / (float) max;
        int progress = 0;
        for (int value : mSectionList) {
            progress += value;
            // A boundary at or past the end of the bar gets no mark.
            if (progress >= max) {
                break;
            }
            // Translations add up, so moving by each section's own length lands on the running
            // total: lengths 3000, 2000 and 5000 with spacing 0.1 give marks at 300 and 500 px,
            // while the third sum reaches max and is skipped.
            canvas.translate(spacing * value, 0);
            mSectionMark.draw(canvas);
        }

        canvas.restoreToCount(count);
    }
}
