/*
 * Displays a Track as one PieceView per piece inside a FrameLayout, positioned by mTimeRatio
 * pixels per millisecond. Instances come only from create, because the constructor is private.
 * Touch handling is delegated to a PieceSliderDragHelper, which must be set before any touch
 * arrives. render discards and rebuilds every child from the track's current pieces.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zensavan.util.RecorderLog;

import java.util.List;

/**
 *
 * {@link Track} 的视图层，Track里面的一个区间，代表一个小的控件。 setTimeRatio用来缩放各个区间控件的左右位移。 视图层根据Track里的区间，显示出控件来
 *
 * <ul>
 * <li>如果用户想要更新一个区间，或者跳转到某个区间，或者查找某个区间是否存在，请到Track</li>
 * </ul>
 *
 */
public class TrackBar extends FrameLayout {
    public static final String TAG = "TrackBar";

    private Track mTrack;
    private PieceSliderDragHelper mSliderDragHelper;
    private double mTimeRatio;

    public static TrackBar create(Context context, Track track, double timeRatio, int barHeight) {
        TrackBar trackBar = new TrackBar(context);
        trackBar.init(track, timeRatio);
        trackBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        return trackBar;
    }

    /**
     * A ratio of 0 counts as unset and is not passed on to the helper.
     */
    public void setPieceSliderDragHelper(PieceSliderDragHelper sliderDragHelper) {
        mSliderDragHelper = sliderDragHelper;
        if (mTimeRatio != 0) {
            mSliderDragHelper.setTimeRatio(mTimeRatio);
        }
    }

    private TrackBar(Context context) {
        super(context);
    }

    private void init(Track mTrack, double mTimeRatio) {
        this.mTrack = mTrack;
        this.mTimeRatio = mTimeRatio;
    }

    public void setTimeRatio(double timeRatio) {
        this.mTimeRatio = timeRatio;
        if (mSliderDragHelper != null) {
            mSliderDragHelper.setTimeRatio(mTimeRatio);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper is bound to this bar's track on every event before delegating, so it always
        // works on the track of the bar that receives the touch.
        mSliderDragHelper.bindTrack(mTrack);
        return mSliderDragHelper.shouldInterceptTouchEvent(ev, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mSliderDragHelper.bindTrack(mTrack);
        mSliderDragHelper.handleTouchSlide(event, this);
        // Always consuming the event keeps the rest of the gesture coming to this bar once it has
        // the down event.
        return true;
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * Null or empty text is ignored, so this cannot clear an existing label.
     */
    public void setPieceViewText(long pieceId, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        PieceView pieceView = findPieceViewById(pieceId);
        if (pieceView != null) {
            pieceView.setText(text);
        }
    }

    public PieceView findPieceViewById(long id) {
        View child;
        PieceView pieceView;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof PieceView) {
                pieceView = (PieceView) child;
                // Matches the boxed Long id that render stores as each child's tag.
                if (pieceView.getTag() instanceof Long && ((long)pieceView.getTag()) == id) {
                    return pieceView;
                }
            }
        }
        return null;
    }

    /**
     * 将当前的数据更新到视图上
     */
    public void render() {
        Track track = mTrack;
        double timeRatio = mTimeRatio;

        List<SlidePiece> list = track.getPieces();
        // Every child is dropped first, so views for pieces removed from the track disappear as
        // well.
        removeAllViews();
        RecorderLog.logInfo(TAG, "pieces size:" + list.size());
        for (SlidePiece piece : list) {
            int left = (int) (piece.startTime * timeRatio);
            int w = (int) ((piece.endTime - piece.startTime) * timeRatio);
            RecorderLog.logInfo(TAG, "left:" + left + ", width:" + w);
            PieceView view = new PieceView(getContext());
            if (!TextUtils.isEmpty(piece.getText())) {
                view.setText(piece.getText());
            }
            int slideWidth = (int) (SlidePiece.PIECE_SLIDE_TIME * timeRatio);

            view.setSlideWidth(slideWidth);
            view.setTag(piece.getId());
            view.invalidate();
            LayoutParams params = new FrameLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
            params.setMargins(left, 0, 0, 0);
            addView(view, params);
        }
    }

}
