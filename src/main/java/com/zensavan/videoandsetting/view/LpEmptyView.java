/*
 * Empty-state placeholder that inflates a layout holding an icon and a message into itself and
 * offers setters for both. initView looks up the child views once during construction, so the
 * setters work right away. The string-resource form of setMessage resolves the text and passes it
 * to the String form.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;

public class LpEmptyView extends FrameLayout {

    private Context mContext;
    private ImageView mIcon;
    private TextView mMessage;

    public LpEmptyView(Context context) {
        this(context, null);
    }

    public LpEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LpEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView(){
        // Inflating with this as root adds the layout's views as children of this FrameLayout.
        inflate(mContext,  R.layout.durec_empty_view, this);
        mIcon = findViewById(R.id.durec_empty_icon);
        mMessage = findViewById(R.id.durec_empty_message);
    }

    public void setIcon(int resId){
        mIcon.setImageResource(resId);
    }

    public void setIcon(Bitmap bmp){
        mIcon.setImageBitmap(bmp);
    }

    public void setMessage(int resId){
        setMessage(mContext.getString(resId));
    }
    public void setMessage(String text){
        mMessage.setText(text);
    }

}
