/*
 * A text view with FontTextView's typeface handling that also applies the cancel-button background
 * selector and text color state list, whichever constructor is used.
 */
package com.zensavan.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zensavan.R;

public class CancelTextView extends FontTextView {

    public CancelTextView(Context context) {
        this(context, null);
    }

    public CancelTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CancelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initStyle runs after super, so its background and text color replace any that the XML
        // attributes set.
        initStyle();
    }

    private void initStyle() {
        setBackgroundResource(R.drawable.durec_common_cancel_btn_selector);
        setTextColor(getResources().getColorStateList(R.color.durec_common_cancel_btn_text_color));
    }
}
