/*
 * Image button that shows one of two background drawables, depending on its own selected flag.
 * Both drawables are resolved once during construction. They come from the bg_normal and
 * bg_selected attributes when the view is inflated from XML, and from the free-ratio resources
 * otherwise. The view starts on the normal drawable, and callers switch it with select() and
 * unSelect().
 */
package com.zensavan.videoandsetting.videos.merge.functions.crop.toolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zensavan.R;

/**
 * 带选中/未选中两种背景的裁切比例按钮
 */

public class CropRatioSelectableButton extends AppCompatImageView {

    private Drawable bgNormalDrawable;
    private Drawable bgSelectedDrawable;

    /**
     * This flag is kept apart from View's own selected state; select() and unSelect() change only
     * it and the background, and never call setSelected().
     */
    private boolean isSelected;

    public CropRatioSelectableButton(Context context) {
        this(context, null);
    }

    public CropRatioSelectableButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropRatioSelectableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before the setBackground call below, which reads the field this fills.
        initAttrs(context, attrs);
        //默认设置为bgNormalDrawable
        setBackground(bgNormalDrawable);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            bgNormalDrawable = getDrawable(context, R.drawable.durec_crop_ratio_free_normal);
            bgSelectedDrawable = getDrawable(context, R.drawable.durec_crop_ratio_free_selected);
        } else {
            // When attributes are present the fallback resources are not used, so an omitted
            // attribute leaves that drawable null; recycle() comes after both reads.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropRatioSelectableButton);
            bgNormalDrawable = a.getDrawable(R.styleable.CropRatioSelectableButton_bg_normal);
            bgSelectedDrawable = a.getDrawable(R.styleable.CropRatioSelectableButton_bg_selected);
            a.recycle();
        }
    }

    public void select() {
        // The early return makes repeated calls no-ops, so the background is only replaced on a
        // real state change.
        if (isSelected) {
            return;
        }
        isSelected = true;
        setBackground(bgSelectedDrawable);
    }

    public void unSelect() {
        if (!isSelected) {
            return;
        }
        isSelected = false;
        setBackground(bgNormalDrawable);
    }



    private Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }
}
