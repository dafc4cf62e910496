/*
 * Builds its rows in code: round swatches from COLORS, width buttons from WIDTHS, and a close
 * button. Every tap goes through selectColor or selectWidth. Those write BrushPreferences before
 * calling the listener, so the stored value is already updated when the listener runs. They can
 * also be called directly.
 */
package com.zensavan.brush;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Brush config panel: colour swatches and stroke widths. A choice is saved in BrushPreferences
 * and reported to the listener; the close button hands back to drawing.
 */
public class ConfigView extends LinearLayout {
    static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};
    static final int[] WIDTHS = {6, 12, 24};

    private OnConfigChangeListener configChangeListener;
    private final TextView closeButton;

    public ConfigView(Context context) {
        this(context, null);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The panel background is black with an alpha of 0xCC, 204 of 255.
        setBackgroundColor(0xCC000000);
        // Sizes are given in dp and converted to pixels. At density 2, a swatch is 72 px square
        // with 12 px margins.
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (36 * density);
        int margin = (int) (6 * density);

        LinearLayout colorRow = new LinearLayout(context);
        for (final int color : COLORS) {
            View swatch = new View(context);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            dot.setStroke((int) density, Color.GRAY);
            swatch.setBackground(dot);
            // The final loop variable is captured, so each swatch reports its own colour.
            swatch.setOnClickListener(v -> selectColor(color));
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            colorRow.addView(swatch, lp);
        }
        addView(colorRow);

        LinearLayout widthRow = new LinearLayout(context);
        for (final int width : WIDTHS) {
            TextView button = new TextView(context);
            // The label shows the value passed to selectWidth, which CanvasView uses as a stroke
            // width in pixels.
            button.setText(width + "px");
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> selectWidth(width));
            // Width buttons are twice as wide as a swatch so the label fits.
            LayoutParams lp = new LayoutParams(size * 2, size);
            lp.setMargins(margin, margin, margin, margin);
            widthRow.addView(button, lp);
        }
        addView(widthRow);

        closeButton = new TextView(context);
        // Shows the platform's OK string. Taps do nothing until setOnCloseClickListener is called.
        closeButton.setText(android.R.string.ok);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        addView(closeButton, new LayoutParams(LayoutParams.MATCH_PARENT, size));
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setConfigChangeListener(OnConfigChangeListener listener) {
        this.configChangeListener = listener;
    }

    public void selectColor(int color) {
        // The colour is saved even when no listener is set.
        BrushPreferences.getInstance(getContext()).setColor(color);
        if (configChangeListener != null) {
            configChangeListener.onColorChanged(color);
        }
    }

    public void selectWidth(int width) {
        BrushPreferences.getInstance(getContext()).setWidth(width);
        if (configChangeListener != null) {
            configChangeListener.onWidthChanged(width);
        }
    }

    public interface OnConfigChangeListener {
        void onWidthChanged(int width);

        void onColorChanged(int color);
    }
}
