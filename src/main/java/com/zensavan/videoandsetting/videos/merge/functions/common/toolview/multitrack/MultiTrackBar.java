/*
 * A vertically scrolling timeline of stacked tracks, built on a horizontal RecyclerView with three
 * items: a blank half as wide as this view, one content item holding a TrackBar per Track, and
 * another half-width blank. With that layout the horizontal scroll offset, kept in mCenterX, is
 * the pixel under the view's center, and dividing it by mTimeRatio gives the current time. That
 * time drives the center-piece lookup, listener notifications, insertion checks and piece
 * creation. Horizontal deltas are mirrored to an optional picture wall. Track bars exist only once
 * the content item has been created, and the content width comes from setMaxDuration, so setRatio
 * must come first.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.IDCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiTrackBar extends ScrollView {
    public final static String TAG = "MultiTrackBar";
    private int mMargin;
    private int mPadding;
    private RecyclerViewAdapter mAdapter;
    private AvoidNestScrollRecyclerView mMultiTrackRecyclerView;
    /**
     * Pixel offset of the horizontal recycler. It starts at 0 and changes only in onScrolled, so
     * it stays correct only while every scroll passes through that listener.
     */
    private int mCenterX;
    private long mDuration;
    /**
     * Pixels per time unit. While it is 0, the derived time is 0 at offset 0 and Long.MAX_VALUE at
     * any positive offset, because Math.round saturates.
     */
    private double mTimeRatio;
    private int mTrackWidth;
    private List<Track> mTracks = new ArrayList<>();
    private int mTrackHeight;  // 单轨高度
    private int mTrackAreaHeight; // 多轨高度
    private PieceSliderDragHelper.DragListener mDragListener;
    private PieceSliderDragHelper.MoveListener mMoveListener;
    private PieceSliderDragHelper.SelectListener mSelectListener;
    private LinearLayout container;
    private PictureWallRecyclerView mPictureWallRecyclerView;
    /**
     * Pieces under the center line, at most one per track. It is rebuilt on each
     * updateCenterPiecesAndNotify and passed to the move listener as this same instance.
     */
    private List<Piece> mCenterPieceList = new ArrayList<>();

    public MultiTrackBar(Context context) {
        super(context);
        inits(context, null);
    }

    public MultiTrackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inits(context, attrs);
    }

    public MultiTrackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inits(context, attrs);
    }

    private void inits(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultiTrackBar);
        // Defaults to 3 tracks when the attribute is absent.
        int trackCount = ta.getInteger(R.styleable.MultiTrackBar_trackcount, 3);
        ta.recycle();
        RecorderLog.logInfo(TAG, "trackCount:" + trackCount);
        mMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_caption_multi_track_item_margin_bottom);
        mPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_caption_multi_track_item_padding);
        mTrackHeight = getResources().getDimensionPixelSize(R.dimen.durec_caption_multi_track_bar_height);
        // Example: 3 tracks with height 40, margin 8 and padding 10 give 120 + 16 + 20 = 156. This
        // matches the margins set per track in onCreateViewHolder.
        mTrackAreaHeight = mTrackHeight * trackCount + mMargin * (trackCount - 1) + mPadding * 2;
        for (int i = 0; i < trackCount; i++) {
            Track track = new Track();
            mTracks.add(track);
        }

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.BOTTOM);
        mMultiTrackRecyclerView = new AvoidNestScrollRecyclerView(context);
        mMultiTrackRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        mAdapter = new RecyclerViewAdapter();
        mMultiTrackRecyclerView.setAdapter(mAdapter);
        mMultiTrackRecyclerView.addOnScrollListener(mOnScrollChangeListener);
        // The recycler keeps this fixed height. A picture wall added later sits below it in the
        // same vertical container.
        container.addView(mMultiTrackRecyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTrackAreaHeight));
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFillViewport(true);
    }

    /**
     * Set by moveCenterTo so the next onScrolled reports smooth = false. It is cleared after that
     * one callback, so later frames of a smooth scroll report true.
     */
    private boolean mAutoScrolled;
    RecyclerView.OnScrollListener mOnScrollChangeListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }



        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mCenterX += dx;

            if(mPictureWallRecyclerView != null) {
                // Mirrors the same delta so the picture wall stays aligned with the tracks.
                mPictureWallRecyclerView.scrollBy(dx, dy);
            }
            updateCenterPiecesAndNotify(!mAutoScrolled);
            mAutoScrolled = false;
        }
    };

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int VIEW_TYPE_EMPTY = 1;
        static final int VIEW_TYPE_CONTENT = 2;

        LinearLayout mTrackBarContainer;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses this view's size when the holder is created. Before layout, both values are 0
            // and so are the blank widths.
            int height = getHeight();
            int width = getWidth();
            int padding = mPadding;
            int margin = mMargin;
            RecorderLog.logInfo(TAG, "width = " + width + ", height = " + height);
            RecyclerView.ViewHolder holder;
            if (viewType == VIEW_TYPE_EMPTY) {
                View view = new View(parent.getContext());
                // Half the view width lets time zero and the end of the content each reach the
                // center line.
                view.setLayoutParams(new RecyclerView.LayoutParams(width / 2, mTrackAreaHeight));
                holder = new EmptyViewHolder(view);
            } else if (viewType == VIEW_TYPE_CONTENT) {
                // 多个轨道
                mTrackBarContainer = new LinearLayout(getContext());
                mTrackBarContainer.setVerticalGravity(Gravity.BOTTOM);
                mTrackBarContainer.setOrientation(LinearLayout.VERTICAL);
                mTrackBarContainer.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // 添加多素材轨道
                for (int i = 0; i < mTracks.size(); i++) {
                    Track track = mTracks.get(i);
                    // Each bar is created with the ratio current at this moment. Later changes
                    // reach it through setRatio.
                    TrackBar trackBar = TrackBar.create(getContext(), track, mTimeRatio, mTrackHeight);
                    PieceSliderDragHelper dragHelper = new PieceSliderDragHelper();
                    dragHelper.setDragListener(new PieceSliderDragHelper.DragListener() {

                        @Override
                        public void onDraggingLeft(Piece piece, long progress) {
                            if(mDragListener != null) {
                                mDragListener.onDraggingLeft(piece, progress);
                            }
                        }

                        @Override
                        public void onDraggingRight(Piece piece, long progress) {
                            if(mDragListener != null) {
                                mDragListener.onDraggingRight(piece, progress);
                            }
                        }

                        @Override
                        public void onDragEnd(Piece piece) {
                            updateCenterPiecesAndNotify(true);
                            if(mDragListener != null) {
                                mDragListener.onDragEnd(piece);
                            }
                        }
                    });
                    dragHelper.setSelectListener((piece, selected, byUser) -> {
                        if(mSelectListener != null) {
                            mSelectListener.onPieceSelected(piece, selected, byUser);
                        }
                        // Example: a selected piece starting at 2000 that is not under the center
                        // moves the center to 2050, which brings it into the center list.
                        if(!mCenterPieceList.contains(piece)) {
                            moveCenterTo(piece.getStartTime() + 50, true);
                        }
                    });
                    dragHelper.setContainerWidth(width);
                    dragHelper.setMoveListener(new PieceSliderDragHelper.MoveListener() {

                        @Override
                        public void onMoving() {
                            if(mMoveListener != null) {
                                mMoveListener.onMoving();
                            }
                        }

                        @Override
                        public void onMoveEnd(Piece piece) {
                            updateCenterPiecesAndNotify(true);
                            if(mMoveListener != null) {
                                mMoveListener.onMoveEnd(piece);
                            }
                        }
                    });
                    dragHelper.setMultiTrackBar(MultiTrackBar.this);
                    trackBar.setPieceSliderDragHelper(dragHelper);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(trackBar.getLayoutParams());
                    // Track 0 gets the bottom padding, and the last track gets the top padding
                    // instead of a margin. For 3 tracks, the total is 3 heights, 2 margins and 2
                    // paddings, matching mTrackAreaHeight.
                    if(i == 0) {
                        layoutParams.bottomMargin = padding;
                    }
                    if(i < mTracks.size() - 1) {
                        layoutParams.topMargin = margin;
                    }else {
                        layoutParams.topMargin = padding;
                    }
                    // Inserting at index 0 reverses the order, so track 0 ends up as the bottom
                    // row and the last track as the top row.
                    mTrackBarContainer.addView(trackBar, 0, layoutParams);
                }
                holder = new ContentViewHolder(mTrackBarContainer);

            } else {
                // Only the two types returned by getItemViewType can reach here.
                throw new IllegalStateException();
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View itemView = holder.itemView;
            // Position 1 is the content item. Each rebind applies the current mTrackWidth, scrolls
            // this ScrollView down by the dimen offset, and re-renders every bar.
            if (position == 1) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                lp.width = mTrackWidth;
                itemView.setLayoutParams(lp);
                int scrollY = getResources().getDimensionPixelSize(R.dimen.durec_caption_multi_track_bar_scroll_y);
                scrollBy(0, scrollY);
                renderTracks();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 2 are the blanks, given the fixed count of 3.
            if (position == 0 || position == getItemCount() - 1) {
                return VIEW_TYPE_EMPTY;
            }
            return VIEW_TYPE_CONTENT;
        }

        /**
         * Bars that cannot be found, such as before the content holder exists, are skipped.
         */
        private void renderTracks() {
            for (Track track : mTracks) {
                TrackBar bar = findTrackBarByTrack(track);
                if (bar != null) {
                    bar.render();
                }
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }


    private static class ContentViewHolder extends RecyclerView.ViewHolder {

        private ContentViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The wall is appended below the recycler, and from then on every horizontal delta is
     * forwarded to it.
     */
    public void setPictureWallRecyclerView(PictureWallRecyclerView pictureWallRecyclerView, ViewGroup.LayoutParams layoutParams) {
        mPictureWallRecyclerView = pictureWallRecyclerView;
        container.addView(pictureWallRecyclerView, layoutParams);
    }

    /**
     * Ids of 0 or below, or unknown ids, leave the view where it is.
     */
    public void moveCenterToPieceStart(long pieceId, boolean animation) {
        Piece piece = findPieceById(pieceId);
        if (piece != null) {
             moveCenterTo(piece.getStartTime() + 50, animation);
        }
    }

    private Piece findPieceById(long pieceId) {
        if (pieceId <= 0) {
            return null;
        }
        for (Track track : mTracks) {
            Piece piece = track.findPieceById(pieceId);
            if (piece != null) {
                return piece;
            }
        }
        return null;
    }

    private TrackBar findTrackBarByTrack(Track track) {
        // Only the most recently created content container is searched. It returns null before
        // that holder exists.
        if (mAdapter.mTrackBarContainer != null) {
            int count = mAdapter.mTrackBarContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mAdapter.mTrackBarContainer.getChildAt(i);
                if (child instanceof TrackBar && ((TrackBar) child).getTrack() == track) {
                    return (TrackBar) child;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The model piece is updated before the view, so a later render also shows the text. A piece
     * that is not a SlidePiece throws ClassCastException at the cast.
     */
    public void setTextByPieceId(long pieceId, CharSequence text) {
        if (TextUtils.isEmpty(text) || pieceId <=0) {
            return;
        }

        Track target = null;
        for (Track track : mTracks) {
            Piece piece = track.getPieceById(pieceId);
            if (piece != null) {
                ((SlidePiece) piece).setText(text);
                target = track;
                break;
            }
        }
        if (target == null) {
            return;
        }
        TrackBar trackBar = findTrackBarByTrack(target);
        if (null != trackBar) {
            trackBar.setPieceViewText(pieceId, text);
        }
    }

    /**
     * Returns null when no track holds the id or its bar has not been created.
     */
    public PieceView findPieceViewById(long pieceId) {

        Track result = null;
        for (Track track : mTracks) {
            Piece piece = track.getPieceById(pieceId);
            if (piece != null) {
                result = track;
                break;
            }
        }

        if (null != result) {
            TrackBar trackBar = findTrackBarByTrack(result);
            if (null != trackBar) {
                return trackBar.findPieceViewById(pieceId);
            }
        }

        return null;
    }

    /**
     * A full rebind reaches onBindViewHolder, which applies the width and renders the tracks.
     */
    public void setTrackWidth(int trackWidth) {
        mTrackWidth = trackWidth;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only the existing bars get the new ratio. mTrackWidth is not recomputed here, so
     * setMaxDuration has to run afterwards for the content width to follow.
     */
    public void setRatio(double ratio) {
        mTimeRatio = ratio;
        if (mAdapter.mTrackBarContainer != null) {
            int count = mAdapter.mTrackBarContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mAdapter.mTrackBarContainer.getChildAt(i);
                if (child instanceof TrackBar) {
                    ((TrackBar) child).setTimeRatio(ratio);
                }
            }
        }
    }

    public void setMaxDuration(long duration) {
        mDuration = duration;
        for (Track track : mTracks) {
            track.setDuration(duration);
        }
        // Example: ratio 0.1 and duration 60000 give a content width of 6000 px.
        int trackWidth = (int) Math.round(mTimeRatio * duration);
        setTrackWidth(trackWidth);
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    public void setDragListener(PieceSliderDragHelper.DragListener dragListener) {
        mDragListener = dragListener;
    }

    public void setMoveListener(PieceSliderDragHelper.MoveListener moveListener) {
        mMoveListener = moveListener;
    }

    public void updateCenterPiecesAndNotify(boolean smooth) {
        // Example: mCenterX 300 with ratio 0.1 gives progress 3000. Each track contributes the
        // piece it reports at that time, if any.
        long progress = Math.round(mCenterX / mTimeRatio);
        mCenterPieceList.clear();
        
        for (Track track : mTracks) {
            Piece piece = track.getPieceIdByProgress(progress);
            if(piece != null) {
                mCenterPieceList.add(piece);
            }
        }
        if(mMultiTrackMoveListener != null) {
            mMultiTrackMoveListener.onMove(progress, mCenterPieceList, smooth);
        }

        if(mSpaceCheckListener != null) {

            int count = 0;
            for (Track track : mTracks) {
                if(track.canInsertPiece(progress)) {
                    count++;
                }
            }

            // Reports true when at least one track accepts an insert at the center time.
            mSpaceCheckListener.onSpaceAvailable(count > 0);
        }

    }

    private MultiTrackMoveListener mMultiTrackMoveListener;
    public interface MultiTrackMoveListener {
        void onMove(long progress, List<Piece> pieces, boolean smooth);
    }

    public void setMultiTrackMoveListener(MultiTrackMoveListener listener) {
        mMultiTrackMoveListener = listener;
    }

    /**
     * The argument is a time, not pixels. Example: time 2050 at ratio 0.1 is pixel 205, and with
     * mCenterX at 100 the recycler scrolls by 105. A call made while a recycler scroll listener is
     * running is dropped by AvoidNestScrollRecyclerView.
     */
    public void moveCenterTo(long centerX, boolean smooth) {
        mAutoScrolled = true;        
        int dx = (int) Math.round(centerX * mTimeRatio);
        int deltaX = dx - mCenterX;
        if(smooth) {
            mMultiTrackRecyclerView.smoothScrollBy(deltaX, 0);
        }else {
            mMultiTrackRecyclerView.scrollBy(deltaX, 0);
        }
    }

    /**
     * mCenterX is not touched here. It is updated through onScrolled like any other scroll.
     */
    public void moveDeltaX(int dx) {
        mMultiTrackRecyclerView.scrollBy(dx,0);
    }

    /**
     * Scrolls this ScrollView vertically, not the track recycler.
     */
    public void moveDeltaY(int dy) {
        scrollBy(0, dy);
    }

    public int getCenterX() {
        return mCenterX;
    }

    /**
     * Uses the same pixel-to-time conversion as getCurTime.
     */
    public boolean canInsertPiece() {
        long progress = Math.round(mCenterX / mTimeRatio);
        for (Track track : mTracks) {
            if(track.canInsertPiece(progress)) {
                return true;
            }
        }
        return false;
    }

    public long getCurTime() {
        return Math.round(mCenterX / mTimeRatio);
    }

    /**
     * Tracks are tried in list order, so track 0, the bottom row, is filled first. A null from
     * insertPiece falls through to the next track. Returns 0 when no track accepts the piece.
     */
    public long createPiece(int pieceType) {
        long startTime = Math.round(mCenterX / mTimeRatio);
        RecorderLog.logInfo(TAG, "startTime:" + startTime);
        for (int i = 0; i < mTracks.size(); i++) {
            Track track = mTracks.get(i);
            if (track.canInsertPiece(startTime)) {
                Piece piece = track.insertPiece(startTime, pieceType, IDCreator.getId());
                if (piece != null) {
                    RecorderLog.logInfo(TAG, "track " + i + " has" + track.getPieces().size() + " piece");
                    piece.setTrackIndex(i);
                    TrackBar trackBar = findTrackBarByTrack(track);
                    RecorderLog.logInfo(TAG, "success find trackbar:" + trackBar);
                    if (trackBar != null) {
                        trackBar.render();
                    }
                    // After inserting into the bottom or top row, the vertical scroll moves by the
                    // dimen offset toward that row. Inserts into middle tracks leave it unchanged.
                    if(i == 0) {
                        int scrollDy = getResources().getDimensionPixelSize(R.dimen.durec_caption_multi_track_bar_scroll_y);
                        scrollBy(0, scrollDy);
                    }else if(i == mTracks.size() - 1) {
                        int scrollDy = getResources().getDimensionPixelSize(R.dimen.durec_caption_multi_track_bar_scroll_y);
                        scrollBy(0, -scrollDy);
                    }
                    return piece.id;
                }
            }
        }
        RecorderLog.logInfo(TAG, "create Piece failure");
        return 0;
    }

    /**
     * An index at or past the track count returns 0. A negative index throws from List.get.
     */
    public long addPieceAtPosition(int trackIndex, long id, CharSequence text, long startTime, long endTime) {
        if(trackIndex >= mTracks.size()) {
            return 0;
        }
        SlidePiece slidePiece = new SlidePiece(id, startTime, endTime);
        slidePiece.setText(text);
        mTracks.get(trackIndex).addPiece(slidePiece);
        slidePiece.setTrackIndex(trackIndex);
        // Rebinds the whole list, which re-renders every track rather than just the changed one.
        mAdapter.notifyDataSetChanged();
        return slidePiece.id;
    }

    /**
     * Every track that reports an update is re-rendered. There is no early exit, so each track
     * gets the call.
     */
    public void updatePiece(long id, long startTime, long endTime) {
        for (Track track : mTracks) {
            if (track.updatePiece(id, startTime, endTime)) {
                TrackBar trackBar = findTrackBarByTrack(track);
                if (trackBar != null) {
                    trackBar.render();
                }
            }
        }
    }

    /**
     * The first non-null space wins, in track order.
     */
    public Pair<Long, Long> findEditableSpace(long startTime) {
        for (Track track : mTracks) {
            Pair<Long, Long> space = track.findEditableSpace(startTime);
            if (space != null) {
                return space;
            }
        }
        return null;
    }

    public Piece getPieceById(long id) {
        for (Track track : mTracks) {
            Piece piece = track.getPieceById(id);
            if (piece != null) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Removes only the first match in track order, then rebinds. Pieces with the same id in later
     * tracks stay.
     */
    public void removePieceById(long id) {
        for (Track track : mTracks) {
            Iterator<SlidePiece> iterator = track.getPieces().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().id == id) {
                    iterator.remove();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * This one list is returned by every getPiecesByProgress call and cleared by the next, so
     * callers that keep it see its contents change.
     */
    private List<Piece> mCurrentPieces = new ArrayList<>();

    public List<Piece> getPiecesByProgress(long progress) {
        mCurrentPieces.clear();
        for (Track track : mTracks) {
            Piece piece = track.getPieceIdByProgress(progress);
            if (piece != null) {
                mCurrentPieces.add(piece);
            }
        }
        return mCurrentPieces;
    }

    /**
     * Unlike getPiecesByProgress, this builds a new list on each call.
     */
    public List<Piece> getAllPieces() {
        List<Piece> list = new ArrayList<>();
        for (Track track : mTracks) {
            list.addAll(track.getPieces());
        }
        return list;
    }

    public void setSelectListener(PieceSliderDragHelper.SelectListener selectListener) {
        mSelectListener = selectListener;
    }

    private SpaceCheckListener mSpaceCheckListener;
    public interface SpaceCheckListener {
        void onSpaceAvailable(boolean available);
    }

    public void setSpaceCheckListener(SpaceCheckListener spaceCheckListener) {
        mSpaceCheckListener = spaceCheckListener;
    }
}
