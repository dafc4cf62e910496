/*
 * A placeholder layout with an icon, a message, a function button and an ad view, plus setters to
 * fill them in. Every constructor calls initViews, so the child views are bound before any setter
 * runs. Callers set the icon from a resource or bitmap, set the message from a resource or string,
 * attach a click handler to the button, and reach the ad view through its getter.
 */
package com.zensavan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.milavia.ad.sdk.FunAdView;
import com.zensavan.R;

public class NoPermissionView extends ConstraintLayout {
    private ImageView iconView;
    private TextView messageView;
    private TextView functionButton;
    private Context context;
    private FunAdView adView;

    public NoPermissionView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public NoPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NoPermissionView(Context context){
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Passing this as root attaches the inflated children directly under this view, so the
        // findViewById calls below find them.
        inflate(context, R.layout.durec_no_permission_view, this);
        iconView = (ImageView) findViewById(R.id.no_permission_icon);
        messageView = (TextView) findViewById(R.id.no_permission_message);
        functionButton = (TextView) findViewById(R.id.no_permission_function_btn);
        adView = (FunAdView) findViewById(R.id.no_permission_ad_view);
    }

    public void setIcon(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    public void setMessage(int resourceId) {
        // Resolves the string with the context stored at construction, then reuses the String
        // overload.
        setMessage(context.getString(resourceId));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        functionButton.setOnClickListener(listener);
    }

    /**
     * Returns the ad view found during inflation; it is null if the layout lacks that id.
     */
    public FunAdView getFunAdView() {
        return adView;
    }
}
