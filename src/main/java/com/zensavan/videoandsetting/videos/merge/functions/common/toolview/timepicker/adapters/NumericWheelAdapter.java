/*
 * Turns an inclusive integer range into wheel item texts. WheelView asks it for getItemsCount and
 * getItemText by index, and uses the item height set here in place of its own default. The item
 * width is only stored and read back.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.adapters;

import android.content.Context;

import java.util.Locale;

/**
 * Items min..max, each shown with format (e.g. "%02d") and an optional label after it.
 */
public class NumericWheelAdapter {
    private final Context mContext;
    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;
    private final String mLabel;
    private int mItemWidth;
    private int mItemHeight;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, String label) {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
        mLabel = label;
    }

    /**
     * The count is inclusive: min 0 and max 59 give 60. A max below min gives 0 instead of a
     * negative count.
     */
    public int getItemsCount() {
        return Math.max(0, mMaxValue - mMinValue + 1);
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            // An out-of-range index gives null, and WheelView skips drawing that row.
            return null;
        }
        int value = mMinValue + index;
        // Locale.US keeps the digits ASCII whatever the device locale. Index 5 with min 0 and
        // "%02d" gives "05", and with label "m" it gives "05m".
        String text = mFormat != null ? String.format(Locale.US, mFormat, value) : Integer.toString(value);
        return mLabel != null ? text + mLabel : text;
    }

    public Context getContext() {
        return mContext;
    }

    public void setItemWidth(int itemWidth) {
        mItemWidth = itemWidth;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public void setItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
    }

    public int getItemHeight() {
        return mItemHeight;
    }
}
