/*
 * Builds a color and font picker panel from a layout, starting hidden, and bridges its widgets to
 * one OnCaptionChangeListener. Each color the ColorView reports, from a touch or from setColor,
 * tints two preview views and is forwarded as onColorChange, and font clicks become onFontChange.
 * Press events move a floating preview cursor that slides in on down, follows the finger and hides
 * on release. attachTo and detachFrom move the panel between parent views, and show and hide
 * toggle its visibility.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zensavan.R;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.FontView;

public class DuCaptionPicker {

    private final Context mContext;
    private final ViewGroup mColorPicker;
    private FontView mFontView;
    private int mColorPickerCursorMarginBottom;
    /**
     * May be null; each forward checks it, so changes made before a listener is set are not
     * delivered.
     */
    private OnCaptionChangeListener mListener;
    /**
     * The parent the panel was last attached to, used to remove it before adding it elsewhere.
     */
    private ViewGroup mColorViewParent;

    public interface OnCaptionChangeListener {
        void onColorChange(int color);

        void onFontChange(CaptionTypefaceWrapper typefaceWrapper);
    }

    private final ColorView mColorView;

    public DuCaptionPicker(Context context) {
        mContext = context;
        mColorPickerCursorMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.color_picker_cursor_margin_bottom);
        ViewGroup colorPicker = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.durec_video_edit_caption_text_color_picker_layout, null);
        colorPicker.setVisibility(View.GONE);

        final ColorPreviewView colorPickerCursorView = colorPicker.findViewById(R.id.color_picker_cursor);
        colorPickerCursorView.setEdgeLineWidth(FloatingWindowUtils.dpToPx(mContext, 1.5f));
        colorPickerCursorView.setEdgeLineColor(mContext.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
        colorPickerCursorView.setHasTail();
        final ColorPreviewView pickedColorView = colorPicker.findViewById(R.id.picked_color);
        pickedColorView.setEdgeLineWidth(FloatingWindowUtils.dpToPx(mContext, 1.5f));
        pickedColorView.setEdgeLineColor(mContext.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
        mColorView = colorPicker.findViewById(R.id.color_picker);
        mColorView.setShowCursor(true);
        // setColor also goes through this callback, so programmatic colors update both previews
        // and reach onColorChange as well.
        mColorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onPicking(int color, boolean isFromUser) {
                colorPickerCursorView.setPreviewColor(color);
                pickedColorView.setPreviewColor(color);
                if (mListener != null) mListener.onColorChange(color);
            }

            @Override
            public void onPicked(int color, boolean isFromUser) {

            }
        });

        mColorView.setOnPressDownListener(new ColorView.OnPressDownListener() {

            @Override
            public void onDown(int x, int y) {
                setCursorPos(x);
                colorPickerCursorView.setVisibility(View.VISIBLE);
                // Starts one cursor height below its place and animates back to zero, so it slides
                // up into view.
                colorPickerCursorView.setTranslationY(colorPickerCursorView.getHeight());
                colorPickerCursorView.animate().translationY(0).start();
            }

            @Override
            public void onMoving(int x, int y) {
                setCursorPos(x);
            }

            @Override
            public void onUp(int x, int y) {
                setCursorPos(x);
                colorPickerCursorView.setVisibility(View.INVISIBLE);
            }

            // Centers the cursor horizontally on x by setting its left margin half its width to
            // the left of x; the cast requires the cursor's parent to be a ConstraintLayout.
            void setCursorPos(int x) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) colorPickerCursorView.getLayoutParams();
                lp.leftMargin = x - colorPickerCursorView.getWidth() / 2;
                colorPickerCursorView.setLayoutParams(lp);
            }
        });
        mFontView = colorPicker.findViewById(R.id.fontPicker);
        mFontView.setOnFontPickerClickListener(new FontView.FontPickerClickListener() {
            @Override
            public void onClick(CaptionTypefaceWrapper wrapper) {
                if (mListener != null) mListener.onFontChange(wrapper);
            }
        });
        // -1 is MATCH_PARENT, so the panel fills its parent in both directions.
        colorPicker.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mColorPicker = colorPicker;

    }

    public void setTypefaceName(String typeface) {
        mFontView.setSelectedTypeface(typeface);
    }

    public void setColor(int color) {
        mColorView.setColor(color);
    }

    /**
     * A null parent is ignored. The panel leaves its previous parent first, since a view that
     * already has a parent cannot be added again; attaching to the same parent removes and re-adds
     * it.
     */
    public void attachTo(ViewGroup parent) {
        if (parent == null)
            return;
        if (mColorViewParent != null) {
            mColorViewParent.removeView(mColorPicker);
        }
        parent.addView(mColorPicker);
        mColorViewParent = parent;
    }

    /**
     * Removes the panel from the given parent and forgets the tracked parent, whichever it was.
     */
    public void detachFrom(ViewGroup parent) {
        if (parent == null)
            return;
        parent.removeView(mColorPicker);
        mColorViewParent = null;
    }

    /**
     * This variant leaves the font view's visibility unchanged, so a font view hidden by show(int)
     * stays hidden.
     */
    public void show(int color, String typeFaceName) {
        mColorPicker.setVisibility(View.VISIBLE);
        mColorView.setColor(color);
        mFontView.setSelectedTypeface(typeFaceName);
    }

    public void show(int color) {
        mColorPicker.setVisibility(View.VISIBLE);
        mFontView.setVisibility(View.GONE);
        mColorView.setColor(color);
    }

    public void hide() {
        mColorPicker.setVisibility(View.GONE);
    }

    public void setCaptionChangeListener(OnCaptionChangeListener l) {
        mListener = l;
    }

    public boolean isShown() {
        return mColorPicker.getVisibility() == View.VISIBLE;
    }

    /**
     * Subtracts the two window positions: src at (120, 300) and target at (20, 100) give (100,
     * 200).
     */
    public static Point getLocationInView(View src, ViewGroup target) {
        final int[] location = new int[2];
        final int[] parentLocation = new int[2];
        src.getLocationInWindow(location);
        target.getLocationInWindow(parentLocation);
        return new Point(location[0] - parentLocation[0], location[1] - parentLocation[1]);
    }

    public CaptionTypefaceWrapper getDefaultTypefaceWrapper() {
        return mFontView.getDefaultTypefaceWrapper();
    }
}
