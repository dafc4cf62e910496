/*
 * Turns touches on a track container into three gestures on one piece: selecting it, moving it
 * after a long press, and resizing it by dragging a left or right edge. It also scrolls the
 * MultiTrackBar while the finger stays near an edge. Callers set the time ratio, track, container
 * width and bar first. On each down, shouldInterceptTouchEvent picks the piece and its PieceView,
 * and handleTouchSlide then drives moveUpdate or slideUpdate. Those two convert between time and
 * pixels with mTimeRatio, write the layout into the view's FrameLayout params, and write times and
 * call listeners when the gesture ends. A Handler repeats edge scrolling and forwards panning
 * deltas.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;

import java.util.List;

/**
 * 多片段拖拽辅助类
 *
 */
public class PieceSliderDragHelper {
    public static final String TAG = "MultiTrackBar";

    // arg1: 1 left scroll ; 2 right scroll
    // arg2: handle after scroll sliding piece or moving piece; 10 piece moving; 20 piece dragging
    private static final int WHAT_SCROLLING = 100;

    /**
     * Scroll direction, carried in arg1 of a WHAT_SCROLLING message.
     */
    private static final int ARG_LEFT = 1;
    private static final int ARG_RIGHT = 2;

    /**
     * handle scrolling after scroll sliding piece dragging
     */
    private static final int ARG_DRAG = 20;

    /**
     * handle scrolling after scroll moving piece
     */
    private static final int ARG_MOVE = 10;

    /**
     * Pans the bar directly. arg1 picks the axis (ARG_HORIZON or ARG_VERTICAL) and arg2 carries
     * the pixel delta.
     */
    private static final int WHAT_MOVE = 200;
    private static final int ARG_HORIZON = 30;
    private static final int ARG_VERTICAL = 40;

    public static final boolean ENABLE_EDGE_MOVE = true;

    /**
     * enable check collision in piece moving mode
     */
    public static final boolean ENABLE_MOVE_COLLIDE_CHECK = true;

    /**
     * enable check collision in piece left/right sliding mode
     */
    public static final boolean ENABLE_SLIDE_COLLIDE_CHECK = true;

    public static final boolean ENABLE_PIECE_DRAG = true;

    /**
     * Smallest duration, in track time units, that an edge drag may shrink a piece to. It is
     * converted to pixels with mTimeRatio.
     */
    public static final int MIN_PIECE_WIDTH = 1000;

    /**
     * Delay in milliseconds between edge-scroll steps.
     */
    private static final int RECOGNIZED_TIME = 20;

    /**
     * Loaded from the parent on the first touch and reused afterwards.
     */
    private Resources mRes;

    /**
     * listener
     */
    private DragListener mDragListener;
    private SelectListener mSelectListener;
    private MoveListener mMoveListener;

    // width of parent container
    private int mContainerWidth;

    /**
     * Set on each down that hits a piece: true when the touch landed on an edge handle, with
     * mSlideRight telling which edge.
     */
    private boolean mSlide = false;
    private boolean mSlideRight = false;
    private float mDownX;
    private double mTimeRatio;

    /**
     * Pixel step per scroll tick. It is read from resources once, while it is still 0.
     */
    private int mScrollDeltaX = 0;

    /**
     * handle long press scrolling after touching scroll recognized width
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        // A scroll message first removes any queued duplicates, so only one loop runs. Each tick
        // moves the bar by mScrollDeltaX and advances mLastX by the same amount, so the piece
        // keeps up with the scrolled content, then updates the piece and re-posts itself. The loop
        // ends once WHAT_SCROLLING is removed, which happens when the finger leaves the edge zone
        // or lifts.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SCROLLING) {
                removeMessages(WHAT_SCROLLING);

                int deltaX = 0;
                if (msg.arg1 == ARG_LEFT) {
                    deltaX = -mScrollDeltaX;
                } else if (msg.arg1 == ARG_RIGHT) {
                    deltaX = mScrollDeltaX;
                }

                mMultiTrackBar.moveDeltaX(deltaX);
                mLastX += deltaX;
                if (msg.arg2 == ARG_MOVE) {
                    moveUpdate(mLastX, false);
                } else if (msg.arg2 == ARG_DRAG) {
                    slideUpdate(mLastX, false);
                }

                Message m = Message.obtain();
                m.what = WHAT_SCROLLING;
                m.arg1 = msg.arg1;
                m.arg2 = msg.arg2;
                sendMessageDelayed(m, RECOGNIZED_TIME);
            } else if (msg.what == WHAT_MOVE) {
                switch (msg.arg1) {
                    case ARG_HORIZON: {
                        mMultiTrackBar.moveDeltaX(msg.arg2);
                        break;
                    }
                    case ARG_VERTICAL: {
                        mMultiTrackBar.moveDeltaY(msg.arg2);
                        break;
                    }
                }
            }
        }
    };

    /**
     * To locate the piece time
     */
    private Track mTrack;
    /**
     * The child view whose tag equals the selected piece's id, found on down.
     */
    private PieceView mPieceView;

    /**
     * selected piece
     */
    private SlidePiece mSelectPiece;

    /**
     * Left edge of the view at down, restored when a finished move collides.
     */
    private int mOriginPieceViewLeft;

    /**
     * Latest x in content coordinates. It changes with the finger and with each auto-scroll step.
     */
    private float mLastX;
    private float mLastRawX;
    private float mLastRawY;

    /**
     * 长按是否移动
     */
    private LongPressTracker mLongPressTracker = new LongPressTracker();

    public interface SelectListener {
        void onPieceSelected(Piece selectPiece, boolean editable, boolean enableDrag);
    }

    public interface DragListener {
        void onDraggingLeft(Piece piece, long triggerTime);

        void onDraggingRight(Piece piece, long triggerTime);

        void onDragEnd(Piece piece);
    }

    public interface MoveListener {
        void onMoving();

        void onMoveEnd(Piece piece);
    }

    public PieceSliderDragHelper() {
    }

    public void setTimeRatio(double timeRatio) {
        mTimeRatio = timeRatio;
    }

    public void bindTrack(Track track) {
        mTrack = track;
    }

    /**
     * mTimeRatio is pixels per time unit, so with a ratio of 0.1 a touch at x=250 maps to time
     * 2500. Every piece containing that time is checked, and the last match in list order becomes
     * the selection. Every child of the parent must be a PieceView tagged with a long id, because
     * of the casts below. Returning true claims the gesture on down when a piece is hit, and on up
     * while a selection is still held.
     */
    public boolean shouldInterceptTouchEvent(MotionEvent event, ViewGroup parent) {
        List<SlidePiece> pieces = mTrack.getPieces();

        float x = event.getX();

        if (ENABLE_PIECE_DRAG) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    long time = (long) (x / mTimeRatio);
                    for (SlidePiece piece : pieces) {
                        boolean in = piece.in(time);
                        if (in) {
                            // mSlide is reset only for a piece that contains the time, so a miss
                            // leaves the previous mode untouched.
                            mSlide = false;
                            if (piece.inLeftSlide(time)) {
                                mSlideRight = false;
                                mSlide = true;
                            } else if (piece.inRightSlide(time)) {
                                mSlideRight = true;
                                mSlide = true;
                            }
                        }
                        if (in) {
                            mSelectPiece = piece;
                            mDownX = x;
                        }
                    }
                    if (mSelectPiece != null) {
                        int childCount = parent.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            PieceView pieceView = (PieceView) parent.getChildAt(i);
                            if ((long) pieceView.getTag() == mSelectPiece.id) {
                                mPieceView = pieceView;
                                mOriginPieceViewLeft = mPieceView.getLeft();
                                break;
                            }
                        }
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    boolean handled = false;
                    if (mSelectPiece != null) {
                        handled = true;
                    }
                    return handled;
                }
            }
        }
        return false;
    }

    /**
     * Called for each event after interception. It feeds the long-press tracker, routes moves to
     * slideUpdate or moveUpdate, and resets the selection on up or cancel.
     */
    public void handleTouchSlide(MotionEvent event, ViewGroup parent) {
        float x = event.getX();
        if (mRes == null)
            mRes = parent.getResources();

        int recognizedWidth = (int) mRes.getDimension(R.dimen.durec_caption_multi_track_scroll_recognized_width);
        if (mScrollDeltaX == 0) {
            mScrollDeltaX = mRes.getDimensionPixelSize(R.dimen.durec_caption_multi_track_scroll_delta_x);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                mLongPressTracker.addMovement(parent.getContext(), event);
                if (mSelectPiece != null) {
                    // Keeps ancestors of the parent from taking over the gesture while a piece is
                    // held.
                    parent.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                mLongPressTracker.addMovement(parent.getContext(), event);
                if (mSelectPiece == null) break;
                // An edge drag resizes right away. A plain move only takes effect once the tracker
                // reports a long press, and the bar is highlighted while it lasts.
                if (mSlide) {
                    slideUpdate(x, false);
                } else if (mLongPressTracker.isLongPressAvailable()) {
                    // 长按表示是移动片段
                    mPieceView.setBarColor(R.color.durec_caption_piece_long_press_bg_color);
                    moveUpdate(x, false);
                }
                // When the finger moved without an edge drag, the bar is panned along the dominant
                // axis and the edge-scroll check is skipped. The delta is previous minus current:
                // raw X going from 300 to 320, with Y changing by 5, posts a horizontal delta of
                // -20.
                if (!mSlide && mLongPressTracker.isMoved()) {
                    float dx = mLastRawX - event.getRawX();
                    float dy = mLastRawY - event.getRawY();
                    int mode;
                    int delta;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        mode = ARG_HORIZON;
                        delta = (int) dx;
                    } else {
                        mode = ARG_VERTICAL;
                        delta = (int) dy;
                    }

                    Message msg = Message.obtain();
                    msg.what = WHAT_MOVE;
                    msg.arg1 = mode;
                    msg.arg2 = delta;
                    mHandler.sendMessage(msg);
                    break;
                } else if (!(mSlide || mLongPressTracker.isLongPressAvailable())) {
                    break;
                }

                mLastX = x;
                int centerX = mMultiTrackBar.getCenterX();
                // The visible window spans centerX ± half the container width. For example, with
                // centerX 1500, width 1000 and a recognized width of 60, x below 1060 scrolls left
                // and x above 1940 scrolls right.
                int scrollLeft = centerX - mContainerWidth / 2;
                int scrollRight = centerX + mContainerWidth / 2;
                if (x < scrollLeft + recognizedWidth) {
                    Message msg = Message.obtain();
                    msg.what = WHAT_SCROLLING;
                    msg.arg1 = ARG_LEFT;
                    if (mSlide) {
                        // 左右边缘拖加状态
                        msg.arg2 = ARG_DRAG;
                    } else {
                        // 点击piece状态
                        msg.arg2 = ARG_MOVE;
                    }
                    // A message is posted on every move inside the zone; the handler drops the
                    // extras, so the scroll rate stays one step per RECOGNIZED_TIME.
                    mHandler.sendMessageDelayed(msg, RECOGNIZED_TIME);
                } else if (x > scrollRight - recognizedWidth) {
                    Message msg = Message.obtain();
                    msg.what = WHAT_SCROLLING;
                    msg.arg1 = ARG_RIGHT;
                    if (mSlide) {
                        msg.arg2 = ARG_DRAG;
                    } else {
                        msg.arg2 = ARG_MOVE;
                    }
                    mHandler.sendMessageDelayed(msg, RECOGNIZED_TIME);
                } else {
                    // Leaving the edge zone stops any running scroll loop.
                    mHandler.removeMessages(WHAT_SCROLLING);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Gives interception back to the ancestors before anything else, even when no
                // piece is selected.
                parent.getParent().requestDisallowInterceptTouchEvent(false);
                if (mSelectPiece == null) break;
                if (mSlide) {
                    slideUpdate(x, true);
                } else if (mLongPressTracker.isLongPressAvailable()) {
                    moveUpdate(x, true);
                    mPieceView.setBarColor(R.color.durec_caption_piece_normal_bg_color);
                }

                // A plain pan reports no selection. Otherwise the listener learns whether it was
                // an edge drag (editable) and whether a long press was active.
                if (!mSlide && mLongPressTracker.isMoved()) {
                    RecorderLog.logInfo(TAG, "action up: 非拖拽状态且为移动状态");
                } else if (mSelectListener != null && mSelectPiece != null) {
                    mSelectListener.onPieceSelected(mSelectPiece, mSlide, mLongPressTracker.isLongPressAvailable());
                }
                mLongPressTracker.addMovement(parent.getContext(), event);
                mHandler.removeMessages(WHAT_SCROLLING);
                mHandler.removeMessages(WHAT_MOVE);

                // Clearing the selection means the next down must hit a piece again before touches
                // are handled.
                mSelectPiece = null;
                break;
            }
        }
        // Recorded for every action, so the first move compares against the down position.
        mLastRawX = event.getRawX();
        mLastRawY = event.getRawY();
    }

    /**
     * Shifts the piece's pixel span by the finger's offset from mDownX and keeps its width. For
     * example, with a ratio of 0.1, a piece at 1000–3000 and dx -150, the span becomes -50..150,
     * and the left clamp turns it into 0..200.
     */
    private void moveUpdate(float x, boolean moveEnd) {
        double timeRatio = mTimeRatio;
        Track track = mTrack;
        long def = track.getDuration();
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) mPieceView.getLayoutParams());
        float dx = x - mDownX;
        int start = (int) (mSelectPiece.startTime * timeRatio + dx);
        int end = (int) (mSelectPiece.endTime * timeRatio + dx);
        int available = (int) ((mSelectPiece.endTime - mSelectPiece.startTime) * timeRatio);

        if (ENABLE_EDGE_MOVE) {
            // 边界检测 left
            if (start < 0) {
                start = 0;
                end = available;
            }

            // 边界检测 right
            if (end >= def * timeRatio) {
                end = (int) (def * timeRatio);
                start = end - available;
            }
        }

        // Collisions are checked only when the move ends. During the drag, only onMoving fires.
        if (ENABLE_MOVE_COLLIDE_CHECK) {
            // 碰撞检测起点
            if (moveEnd) {
                long s = (long) (start / timeRatio);
                long e = (long) (end / timeRatio);
                List<SlidePiece> pieces = track.getPieces();
                for (SlidePiece piece : pieces) {
                    // 如果不是移动当前的片段
                    if (piece.id != mSelectPiece.id) {
                        // Overlapping another piece's interior, or covering it completely, is
                        // rejected. Touching ends is allowed. A rejected move puts the view back
                        // at its original left and returns without changing times or calling
                        // onMoveEnd.
                        if ((s > piece.startTime && s < piece.endTime)
                                || (e > piece.startTime && e < piece.endTime)
                                || (s <= piece.startTime && e >= piece.endTime)) {
                            lp.leftMargin = mOriginPieceViewLeft;
                            lp.width = mPieceView.getWidth();
                            mPieceView.setLayoutParams(lp);
                            return;
                        }
                    }
                }
                // collision test pass
                mSelectPiece.startTime = s;
                mSelectPiece.endTime = e;
                if (mMoveListener != null) mMoveListener.onMoveEnd(mSelectPiece);
            } else {
                // 移动过程中的回调
                if (mMoveListener != null) mMoveListener.onMoving();
            }
        }

        // Position is set through the FrameLayout left margin, in pixels.
        lp.width = available;
        lp.leftMargin = start;
        mPieceView.setLayoutParams(lp);
    }

    /**
     * Resizes one edge while the other stays fixed. It clamps to MIN_PIECE_WIDTH, to the track
     * bounds and, with collision checks, to the nearest neighbour. It then reports the moving
     * edge's time on every call, and writes both times on dragEnd.
     */
    private void slideUpdate(float x, boolean dragEnd) {
        double left = 0, right = 0;
        // lower bound of the left edge in time units
        double min = 0;
        Track track = mTrack;
        long def = track.getDuration();
        double timeRatio = mTimeRatio;
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) mPieceView.getLayoutParams());

        float dx = x - mDownX;
        if (mSlideRight) {
            // Right edge: new width = old width + dx.
            double rb = (mSelectPiece.endTime - mSelectPiece.startTime) * timeRatio
                    + dx;
            left = mSelectPiece.startTime * timeRatio;

            double minWidth = MIN_PIECE_WIDTH * timeRatio;
            rb = rb < minWidth ? minWidth : rb;

            double max = def * timeRatio;
            rb = (left + rb > max) ? (max - left) : rb;

            if (ENABLE_SLIDE_COLLIDE_CHECK) {
                List<SlidePiece> pieces = track.getPieces();
                for (int i = 0; i < pieces.size(); i++) {
                    SlidePiece piece = pieces.get(i);
                    // The limit becomes the nearest start among pieces ending after this one. For
                    // example, with a ratio of 0.1, a piece at 1000–3000, dx +150 and the next
                    // piece starting at 4000, the width goes from 350 to 300, and the new end is
                    // 4000. def is narrowed here, so the final time clamp below uses this limit
                    // too.
                    if (mSelectPiece.endTime < piece.endTime)
                        def = Math.min(def, piece.startTime);
                }
                max = def * timeRatio;
                rb = (left + rb > max) ? (max - left) : rb;
            }

            right = left + rb;
            lp.width = (int) rb;
            lp.leftMargin = (int) left;
        } else {
            // Left edge: dragging left makes dx negative and the piece wider.
            double lb = (mSelectPiece.endTime - mSelectPiece.startTime) * timeRatio
                    - dx;
            right = mSelectPiece.endTime * timeRatio;

            double minWidth = MIN_PIECE_WIDTH * timeRatio;
            lb = lb < minWidth ? minWidth : lb;

            left = right - lb;
            if (left < min) {
                left = min;
                lb = mSelectPiece.endTime * timeRatio;
            }

            if (ENABLE_SLIDE_COLLIDE_CHECK) {
                List<SlidePiece> pieces = track.getPieces();
                for (int i = 0; i < pieces.size(); i++) {
                    SlidePiece piece = pieces.get(i);
                    // The floor becomes the largest end among pieces that start earlier. For
                    // example, with a ratio of 0.1, a piece at 2000–3000, a previous piece ending
                    // at 1500 and dx -80, left would be 120 pixels, so it is raised to 150 and the
                    // new start is 1500.
                    if (mSelectPiece.startTime > piece.startTime)
                        min = Math.max(min, piece.endTime);
                }
                double minLeft = min * timeRatio;
                if (left < minLeft) {
                    left = minLeft;
                    lb = mSelectPiece.endTime * timeRatio - left;
                }
            }

            right = left + lb;
            lp.width = (int) lb;
            lp.leftMargin = (int) left;
        }
        mPieceView.setLayoutParams(lp);

        // Pixels are converted back to time and kept inside the floor and limit found above.
        double calculateLeft = left / timeRatio, calculateRight = right / timeRatio;
        if (calculateLeft < min) {
            calculateLeft = min;
        }
        if (calculateRight > def) {
            calculateRight = def;
        }

        if (mDragListener != null) {
            if (mSlideRight) {
                mDragListener.onDraggingRight(mSelectPiece, (long) calculateRight);
            } else {
                mDragListener.onDraggingLeft(mSelectPiece, (long) calculateLeft);
            }
        }

        // Only the final call writes times to the piece, so intermediate drags leave the model
        // unchanged.
        if (dragEnd) {
            mSelectPiece.startTime = (long) calculateLeft;
            mSelectPiece.endTime = (long) calculateRight;
            if (mDragListener != null) {
                mDragListener.onDragEnd(mSelectPiece);
            }
        }
    }

    public void setMoveListener(MoveListener listener) {
        mMoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.mSelectListener = selectListener;
    }

    public void setContainerWidth(int width) {
        mContainerWidth = width;
    }

    public void setMultiTrackBar(MultiTrackBar multiTrackBarView) {
        this.mMultiTrackBar = multiTrackBarView;
    }

    /**
     * Bar that is scrolled, panned and asked for its center. It must be set before any move
     * gesture reaches the edge-scroll code.
     */
    private MultiTrackBar mMultiTrackBar;

}
