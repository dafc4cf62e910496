package com.quick.gamebox.video.player;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.video.events.VideoModel;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Concrete GSYVideoPlayer implementation.
 * <p>
 * Adds on top of GameVideoPlayer:
 * <ul>
 *   <li>Thumbnail image on top of the surface (hidden once the surface is updated).</li>
 *   <li>Extra-view layout visibility synced with the control widgets.</li>
 *   <li>Playback position saved to the attached {@link VideoModel} when the surface is destroyed.</li>
 *   <li>Playing-state tracking delegated to {@link VideoPlayerCallback}.</li>
 * </ul>
 */
public class VideoPlayerView extends GameVideoPlayer {

    // ── Callback interface ────────────────────────────────────────────────

    /**
     * Callbacks that VideoPlayerView fires to its owner.
     */
    public interface VideoPlayerCallback {
        /** Called when the player enters or leaves the playing (STATE_PLAYING) state. */
        void onPlayingStateChanged(boolean isPlaying);

        /** Called when the surface is destroyed. */
        void onReleased();

        /** Called instead of showing the default wifi dialog. */
        void onWifiDialogRequested();
    }

    // ── Fields ────────────────────────────────────────────────────────────

    private ImageView mThumbImage;
    /**
     * Optional. Progress is saved only when an item is attached.
     */
    private VideoModel mVideoItem;
    /**
     * Optional. Every call through it is null-checked.
     */
    private VideoPlayerCallback mCallback;

    // Kept so the fullscreen copy can load the same thumbnail.
    private String mImageUrl;
    private int mImageSize;

    /**
     * Last position above 0 seen on entering normal, pause or error; completion resets it to 0.
     * savePlaybackProgress falls back to it when the player reports no position.
     */
    private int mLastPosition;
    /**
     * Makes the callback fire only on real transitions, not on every repeated state.
     */
    private boolean mPlaying;

    /**
     * Set by a control tap or a seek-bar touch and cleared only in changeUiToNormal. While set,
     * the playing and buffering overrides keep the controls on screen.
     */
    protected boolean mUserInteracting;
    // ── Constructors ──────────────────────────────────────────────────────

    public VideoPlayerView(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ── Inflation ─────────────────────────────────────────────────────────

    @Override
    protected void init(Context context) {
        super.init(context);
        mThumbImage = findViewById(R.id.thumbImage);
        // Thumbnail clicks go to onClick, which starts playback.
        mThumbImage.setOnClickListener(this);
        // The thumbnail layout is forced visible only while the state is -1, normal or error.
        // setViewShowState below ignores hide requests for it, so this only ever shows it.
        if(mThumbImageViewLayout != null &&
                (mCurrentState == -1
                        || mCurrentState == CURRENT_STATE_NORMAL
                        || mCurrentState == CURRENT_STATE_ERROR)){
            mThumbImageViewLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Exposes mExtraView, whose visibility the UI state overrides below drive.
     */
    public ViewGroup getExtraView() {
        return mExtraView;
    }

    // ── Public configuration ──────────────────────────────────────────────

    /** Attach the item that receives the saved playback position. */
    public void setVideoItem(VideoModel item) {
        mVideoItem = item;
    }

    /** Set the callback for state events. */
    public void setCallback(VideoPlayerCallback callback) {
        mCallback = callback;
    }

    /** Load the thumbnail; also reused for the fullscreen copy. */
    public void loadThumbnail(String imageUrl, int size) {
        // Stored before loading so startWindowFullscreen can load the same image into the copy.
        mImageUrl = imageUrl;
        mImageSize = size;
        // The application context ties the request to the application lifecycle rather than to an
        // activity.
        Glide.with(getContext().getApplicationContext())
                .setDefaultRequestOptions(new RequestOptions()
                        .frame(1000000L)
                        .centerCrop()
                        .error(size)
                        .placeholder(size))
                .load(imageUrl)
                .into(mThumbImage);
    }

    // ── Overrides ─────────────────────────────────────────────────────────

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The cast requires the copy to be a VideoPlayerView. cloneParams does not carry the
        // thumbnail, so it must be loaded again here.
        VideoPlayerView result =
                (VideoPlayerView) super.startWindowFullscreen(context, actionBar, statusBar);
        // Re-load the thumbnail inside the new fullscreen container.
        result.loadThumbnail(mImageUrl, mImageSize);
        return result;
    }

    /**
     * From here on, mStartButton is null on the small-window copy.
     */
    @Override
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        VideoPlayerView result =
                (VideoPlayerView) super.showSmallVideo(size, actionBar, statusBar);
        // Hide and drop the start button on the small-window copy.
        result.mStartButton.setVisibility(GONE);
        result.mStartButton = null;
        return result;
    }

    /**
     * The hide is done with setVisibility directly because setViewShowState drops hide requests
     * for this layout. This is the only place it gets hidden.
     */
    @Override
    public void onSurfaceUpdated(Surface surface) {
        super.onSurfaceUpdated(surface);
        // Once the surface is live, hide the thumbnail so the video is visible.
        if (mThumbImageViewLayout != null && mThumbImageViewLayout.getVisibility() == VISIBLE) {
            mThumbImageViewLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Saves progress and notifies the owner before the base class handles the destroy.
     */
    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        savePlaybackProgress();
        if (mCallback != null) mCallback.onReleased();
        return super.onSurfaceDestroyed(surface);
    }

    /**
     * The thumbnail layout can be shown through here but never hidden. Base UI transitions
     * therefore cannot remove it before a frame reaches the surface.
     */
    @Override
    protected void setViewShowState(View view, int visibility) {
        if (view == mThumbImageViewLayout && visibility != VISIBLE) {
            return;
        }
        super.setViewShowState(view, visibility);
    }

    /**
     * Saves the current position, or the last known one, as the start point for the next play.
     */
    private void savePlaybackProgress() {
        int position = getCurrentPositionWhenPlaying();
        // A position of 0 or less falls back to mLastPosition. Example: stopped at 0 after a pause
        // at 45000, so 45000 is stored.
        if (position <= 0) {
            position = mLastPosition;
        }
        // A position past the duration is stored as 0. If getDuration() returns 0, any positive
        // position becomes 0.
        if (position > getDuration()) {
            position = 0;
        }
        if (mVideoItem != null) {
            mVideoItem.setSeekOnStart((long) position);
        }
    }

    /**
     * The position is recorded and the callback fired before the base class changes state and UI.
     */
    @Override
    protected void setStateAndUi(int state) {
        if (state == CURRENT_STATE_NORMAL
                || state == CURRENT_STATE_PAUSE
                || state == CURRENT_STATE_ERROR) {
            if(getCurrentPositionWhenPlaying() > 0) {
                mLastPosition = getCurrentPositionWhenPlaying();
            }
        } else if(state == CURRENT_STATE_AUTO_COMPLETE){
            // Playback finished, so the next start begins from the beginning.
            mLastPosition = 0;
        }

        // States not listed here, such as preparing or buffering, leave mPlaying unchanged.
        // Buffering therefore does not report playback as stopped.
        if (state == CURRENT_STATE_PLAYING) {
            if (!mPlaying) {
                mPlaying = true;
                if (mCallback != null) mCallback.onPlayingStateChanged(true);
            }
        } else if (state == CURRENT_STATE_NORMAL
                || state == CURRENT_STATE_AUTO_COMPLETE
                || state == CURRENT_STATE_ERROR
                || state == CURRENT_STATE_PAUSE) {
            if (mPlaying) {
                mPlaying = false;
                if (mCallback != null) mCallback.onPlayingStateChanged(false);
            }
        }
        super.setStateAndUi(state);
    }

    /**
     * In locked fullscreen a tap only reveals the lock button. It neither toggles the controls nor
     * marks the user as interacting.
     */
    @Override
    protected void onClickUiToggle() {
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, VISIBLE);
            return;
        }

        mUserInteracting = true;
        super.onClickUiToggle();
    }

    /** Reset to normal — show the extra-view layout. */
    @Override
    protected void changeUiToNormal() {
        super.changeUiToNormal();
        setViewShowState(mExtraView, VISIBLE);
        // The only place the interaction flag is cleared.
        mUserInteracting = false;
    }

    /** Preparing — hide bottom bar and start button. */
    @Override
    protected void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        Debuger.printfLog("GameVideoPlayer#VideoPlayerView", "changeUiToPreparingShow");
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, GONE);
    }

    /** Buffering while playing — hide bottom bar and extra view unless the user is interacting. */
    @Override
    protected void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        Debuger.printfLog("GameVideoPlayer#VideoPlayerView", "changeUiToPlayingBufferingShow");
        if (!mUserInteracting) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, GONE);
            setViewShowState(mExtraView, GONE);
        }
    }

    /** Playing — hide bottom bar and extra view unless the user is interacting. */
    @Override
    protected void changeUiToPlayingShow() {
        // While the user is interacting, the extra view stays visible alongside the controls.
        super.changeUiToPlayingShow();
        Debuger.printfLog("GameVideoPlayer#VideoPlayerView", "changeUiToPlayingShow");
        if (!mUserInteracting) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, GONE);
            setViewShowState(mExtraView, GONE);
        } else {
            setViewShowState(mExtraView, VISIBLE);
        }
    }

    /** Paused — show extra view. */
    @Override
    protected void changeUiToPauseShow() {
        super.changeUiToPauseShow();
        setViewShowState(mExtraView, VISIBLE);
    }

    /** Error — show extra view. */
    @Override
    protected void changeUiToError() {
        super.changeUiToError();
        setViewShowState(mExtraView, VISIBLE);
    }

    /** Completed — show extra view. */
    @Override
    protected void changeUiToCompleteShow() {
        super.changeUiToCompleteShow();
        setViewShowState(mExtraView, VISIBLE);
    }

    /** Hides the extra view along with the base controls. */
    @Override
    protected void hideControls() {
        super.hideControls();
        setViewShowState(mExtraView, GONE);
    }

    /**
     * Keeps the extra view hidden together with the base widgets.
     */
    @Override
    protected void hideAllWidget() {
        super.hideAllWidget();
        setViewShowState(mExtraView, GONE);
    }

    /**
     * After start, only the thin bottom progress bar stays visible.
     */
    @Override
    public void startAfterPrepared() {
        super.startAfterPrepared();
        Debuger.printfLog("GameVideoPlayer#VideoPlayerView", "startAfterPrepared");
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, GONE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps controls visible through later playing updates until the player returns to normal.
        mUserInteracting = true;
        super.onStartTrackingTouch(seekBar);
    }

    /**
     * Replaces the base dialog entirely. With no callback set, nothing is shown.
     */
    @Override
    protected void showWifiDialog() {
        if (mCallback != null) {
            mCallback.onWifiDialogRequested();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first, then a thumbnail click starts playback.
        super.onClick(v);
        if (v == mThumbImage) {
            clickStartIcon();
        }
    }

    @Override
    protected void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        // Item and callback are taken from this instance. The copy therefore saves progress to the
        // same item and reports to the same owner. mPlaying, mLastPosition and mUserInteracting
        // are not copied and start at their defaults.
        super.cloneParams(from, to);
        VideoPlayerView sf = (VideoPlayerView) from;
        VideoPlayerView st = (VideoPlayerView) to;
        st.mVideoItem = mVideoItem;
        st.mCallback = mCallback;
    }
}
