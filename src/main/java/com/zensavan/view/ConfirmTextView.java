/*
 * A text view with FontTextView's typeface handling that also applies the confirm background
 * drawable and white text color, whichever constructor is used.
 */
package com.zensavan.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zensavan.R;

public class ConfirmTextView extends FontTextView {

    public ConfirmTextView(Context context) {
        this(context, null);
    }

    public ConfirmTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfirmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Styling after super means these values override any background or text color from XML.
        initStyle();
    }

    private void initStyle() {
        setBackgroundResource(R.drawable.bg_vpn_invite);
        setTextColor(getResources().getColorStateList(R.color.color_white));
    }
}
