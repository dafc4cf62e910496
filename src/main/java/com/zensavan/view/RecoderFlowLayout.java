/*
 * A Material FlowLayout subclass that forwards its constructors and adds a public way to set item
 * spacing.
 */
package com.zensavan.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.internal.FlowLayout;

public class RecoderFlowLayout extends FlowLayout {
    public RecoderFlowLayout(Context context) {
        super(context);
    }

    public RecoderFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecoderFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setItemSpacing(int itemSpacing) {
        super.setItemSpacing(itemSpacing);
    }

    /**
     * Public wrapper around the protected setItemSpacing, so callers in any package can set the
     * gap between items.
     */
    public void setItemSapcing(int itemSpacing) {
        setItemSpacing(itemSpacing);
    }
}
