/*
 * Dialog built on CustomDialog that holds paired horizontal and vertical widgets (a crop part
 * view, description text, layout and progress bar for each) plus a listener that receives the
 * chosen part as a Bitmap. Callers register the listener, then pass the video path, orientation,
 * intro flag and video size through setInfo.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensavan.videoandsetting.videos.merge.functions.crop.renderview.CropPartView;
import com.zensavan.view.CustomDialog;

public class SelectPartDialog extends CustomDialog {
    private CropPartView mHPartView, mVPartView;
    private TextView mHDesc, mVDesc;
    private View mHLayout, mVLayout;
    private ProgressBar mHProgressBar, mVProgressBar;
    private OnSelectPartListener mListener;
    private Context mContext;
    private boolean mIsHorizontal;
    private String mPath;

    public SelectPartDialog(Context context) {
        super(context);
    }

    public void setOnSelectInfoListener(OnSelectPartListener listener) {
        mListener = listener;
    }

    private void initView(View view) {

    }

    private void showView() {

    }

    public void setInfo(String path, boolean isHorizontal, boolean isInTro, int videoWidth, int videoHeight) {

    }

    /**
     * Callback that receives the selected part as a bitmap.
     */
    public interface OnSelectPartListener {
        void onSelect(Bitmap bitmap);
    }
}
