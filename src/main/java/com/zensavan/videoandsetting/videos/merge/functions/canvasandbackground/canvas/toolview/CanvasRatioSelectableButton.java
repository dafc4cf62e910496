/*
 * Image button that shows one of two drawables, one for the normal state and one for the selected
 * state. The drawables come from XML attributes, or from default resources when no attribute set
 * is given. It starts unselected and shows the normal drawable. select and unSelect return early
 * when the state already matches, so repeated calls leave the image alone.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.toolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zensavan.R;

public class CanvasRatioSelectableButton extends AppCompatImageView {

    /**
     * Private toggle driven only by select and unSelect; it starts false, matching the normal
     * drawable set in the constructor.
     */
    private boolean isSelected;

    private Drawable bgNormalDrawable;
    private Drawable bgSelectedDrawable;

    public CanvasRatioSelectableButton(Context context) {
        this(context, null);
    }

    public CanvasRatioSelectableButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasRatioSelectableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        // Both drawables must be resolved before this line; otherwise the initial image would be
        // null.
        setImageDrawable(bgNormalDrawable);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Without an attribute set, for example when created through the one-argument constructor,
        // fixed default resources are used.
        if (attrs == null) {
            bgNormalDrawable =
                    getDrawable(context, R.drawable.durec_canvas_current_ratio_normal);
            bgSelectedDrawable =
                    getDrawable(context, R.drawable.durec_canvas_current_ratio_selected);
        } else {
            // If an attribute is not set in the XML, TypedArray.getDrawable returns null and the
            // button shows no image for that state.
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CanvasRatioSelectableButton);
            bgNormalDrawable =
                    t.getDrawable(R.styleable.CanvasRatioSelectableButton_canvas_ratio_bg_normal);
            bgSelectedDrawable =
                    t.getDrawable(R.styleable.CanvasRatioSelectableButton_canvas_ratio_bg_selected);
            // A TypedArray must be recycled once the values are read.
            t.recycle();
        }
    }

    public void select(){
        if (isSelected){
            return;
        }
        isSelected = true;
        setImageDrawable(bgSelectedDrawable);
    }

    public void unSelect(){
        if (!isSelected){
            return;
        }
        isSelected = false;
        setImageDrawable(bgNormalDrawable);
    }

    private Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

}
