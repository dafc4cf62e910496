/*
 * Records touch gestures into one Path in view coordinates. Each down starts a new subpath and
 * each move extends it with a straight segment. Strokes accumulate until clear, and owners read
 * them through getPath.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Collects the finger path drawn over a CropImageView (which hands it every touch) as the area to
 * cover with mosaic.
 */
public class MosaicView extends View {
    private final Path mPath = new Path();
    /**
     * False until the first down after creation or after clear, so moves without a start point are
     * ignored.
     */
    private boolean mHasPath;

    public MosaicView(Context context) {
        super(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(event.getX(), event.getY());
                mHasPath = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHasPath) {
                    mPath.lineTo(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        // The view invalidates on every event, including up and cancel, and returns true to claim
        // the whole gesture.
        invalidate();
        return true;
    }

    /**
     * This is the live path, not a copy, so later strokes and clear change what the caller holds.
     */
    public Path getPath() {
        return mPath;
    }

    public void clear() {
        mPath.reset();
        mHasPath = false;
        invalidate();
    }
}
