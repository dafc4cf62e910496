// Stand-in for GSYVideoPlayer's player view (library and its ijk native player not served): plays through the framework MediaPlayer on a TextureView, with the standard controls and UI states.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

public class GSYBaseVideoPlayer extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, TextureView.SurfaceTextureListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected int mCurrentState = -1;

    protected ViewGroup mTextureViewContainer;
    protected ViewGroup mThumbImageViewLayout;
    protected View mStartButton;
    protected ViewGroup mBottomContainer;
    protected ProgressBar mBottomProgressBar;
    protected SeekBar mProgressBar;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected TextView mTitleTextView;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected ImageView mLockScreen;

    protected boolean mIfCurrentIsFullscreen;
    protected boolean mLockCurScreen;
    protected boolean mNeedLockFull;
    protected boolean mNeedShowWifiTip = true;
    protected boolean mIsTouchWiget = true;
    protected boolean mRotateViewAuto = true;
    protected boolean mLockLand;
    protected boolean mShowFullAnimation = true;
    protected boolean mAutoFullWithSize;
    protected boolean mThumbPlay;
    protected boolean mCache;

    protected String mUrl;
    protected String mTitle = "";
    protected String mPlayTag = "";
    protected int mPlayPosition = -22;
    protected long mSeekOnStart = -1;
    protected VideoAllCallBack mVideoAllCallBack;

    /** Shared between a player and its fullscreen or small-window copy. */
    protected MediaPlayer mMediaPlayer;
    protected Surface mSurface;
    /** The copy shown in fullscreen or small window, and the player it was copied from. */
    protected GSYBaseVideoPlayer mFullPlayer;
    protected GSYBaseVideoPlayer mOriginPlayer;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                updateProgress();
                mHandler.postDelayed(this, 500);
            }
        }
    };

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public int getLayoutId() {
        return R.layout.gsy_video_layout_standard;
    }

    protected void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        mTextureViewContainer = findViewById(R.id.surface_container);
        mThumbImageViewLayout = findViewById(R.id.thumb);
        mStartButton = findViewById(R.id.start);
        mBottomContainer = findViewById(R.id.layout_bottom);
        mBottomProgressBar = findViewById(R.id.bottom_progressbar);
        mProgressBar = findViewById(R.id.progress);
        mCurrentTimeTextView = findViewById(R.id.current);
        mTotalTimeTextView = findViewById(R.id.total);
        mTitleTextView = findViewById(R.id.title);
        mFullscreenButton = findViewById(R.id.fullscreen);
        mBackButton = findViewById(R.id.back);
        mLockScreen = findViewById(R.id.lock_screen);
        if (mStartButton != null) mStartButton.setOnClickListener(this);
        if (mFullscreenButton != null) mFullscreenButton.setOnClickListener(this);
        if (mBackButton != null) mBackButton.setOnClickListener(this);
        if (mProgressBar != null) mProgressBar.setOnSeekBarChangeListener(this);
        if (mTextureViewContainer != null) {
            mTextureViewContainer.setOnClickListener(this);
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            mTextureViewContainer.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    // ── options ─────────────────────────────────────────────────────────

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        // The flag is only kept and copied to fullscreen copies, and playback here always reads
        // the url directly; the library routes playback through a caching proxy when the flag is
        // set.
        mCache = cacheWithPlay;
        mTitle = title == null ? "" : title;
        if (mTitleTextView != null) mTitleTextView.setText(mTitle);
        if (mCurrentState != CURRENT_STATE_PLAYING && mCurrentState != CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_NORMAL);
        }
        return true;
    }

    public void setPlayTag(String playTag) { mPlayTag = playTag; }
    public String getPlayTag() { return mPlayTag; }
    public void setPlayPosition(int playPosition) { mPlayPosition = playPosition; }
    public int getPlayPosition() { return mPlayPosition; }
    public void setSeekOnStart(long seekOnStart) { mSeekOnStart = seekOnStart; }
    public void setIsTouchWiget(boolean isTouchWiget) { mIsTouchWiget = isTouchWiget; }
    /**
     * This flag and the landscape-lock, animation, lock-button, size-fullscreen and thumbnail-play
     * flags are only stored here and nothing in this stub acts on them; the library uses them for
     * screen rotation, landscape lock, fullscreen animation, the lock button, size-based
     * fullscreen and playing from the thumbnail.
     */
    public void setRotateViewAuto(boolean rotateViewAuto) { mRotateViewAuto = rotateViewAuto; }
    public void setLockLand(boolean lockLand) { mLockLand = lockLand; }
    public void setNeedShowWifiTip(boolean needShowWifiTip) { mNeedShowWifiTip = needShowWifiTip; }
    public void setShowFullAnimation(boolean showFullAnimation) { mShowFullAnimation = showFullAnimation; }
    public void setNeedLockFull(boolean needLockFull) { mNeedLockFull = needLockFull; }
    public void setAutoFullWithSize(boolean autoFullWithSize) { mAutoFullWithSize = autoFullWithSize; }
    public void setThumbPlay(boolean thumbPlay) { mThumbPlay = thumbPlay; }
    public void setVideoAllCallBack(VideoAllCallBack callBack) { mVideoAllCallBack = callBack; }

    public TextView getTitleTextView() { return mTitleTextView; }
    public ImageView getFullscreenButton() { return mFullscreenButton; }
    public ImageView getBackButton() { return mBackButton; }
    public int getCurrentState() { return mCurrentState; }
    public boolean isIfCurrentIsFullscreen() { return mIfCurrentIsFullscreen; }

    /** The fullscreen or small-window copy while one is shown, else this player. */
    public GSYBaseVideoPlayer getCurrentPlayer() {
        return mFullPlayer != null ? mFullPlayer : this;
    }

    public boolean sharesPlayerWith(GSYBaseVideoPlayer other) {
        return other != null && mMediaPlayer != null && mMediaPlayer == other.mMediaPlayer;
    }

    // ── playback ────────────────────────────────────────────────────────

    public void startPlayLogic() {
        prepareVideo();
    }

    protected void prepareVideo() {
        GSYVideoManager manager = GSYVideoManager.instance();
        manager.setListener(this);
        manager.setPlayTag(mPlayTag);
        manager.setPlayPosition(mPlayPosition);
        releasePlayerOnly();
        if (mVideoAllCallBack != null) mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        setStateAndUi(CURRENT_STATE_PREPAREING);
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        try {
            player.setOnPreparedListener(mp -> {
                if (mp != mMediaPlayer) return;
                GSYBaseVideoPlayer current = getCurrentPlayer();
                if (mVideoAllCallBack != null) mVideoAllCallBack.onPrepared(mUrl, mTitle, current);
                current.startAfterPrepared();
            });
            player.setOnCompletionListener(mp -> {
                if (mp != mMediaPlayer) return;
                GSYBaseVideoPlayer current = getCurrentPlayer();
                current.setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
                if (mVideoAllCallBack != null) mVideoAllCallBack.onAutoComplete(mUrl, mTitle, current);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp != mMediaPlayer) return true;
                onPlayError();
                return true;
            });
            if (mSurface != null) player.setSurface(mSurface);
            player.setDataSource(mUrl);
            player.prepareAsync();
        } catch (Exception e) {
            onPlayError();
        }
    }

    private void onPlayError() {
        GSYBaseVideoPlayer current = getCurrentPlayer();
        current.setStateAndUi(CURRENT_STATE_ERROR);
        if (mVideoAllCallBack != null) mVideoAllCallBack.onPlayError(mUrl, mTitle, current);
    }

    public void startAfterPrepared() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.start();
        if (mSeekOnStart > 0) {
            mMediaPlayer.seekTo((int) mSeekOnStart);
            mSeekOnStart = 0;
        }
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mUrl)) {
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartError(mUrl, mTitle, this);
            return;
        }
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR || mCurrentState == -1) {
            if (mNeedShowWifiTip && !isWifi()) {
                showWifiDialog();
                return;
            }
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartIcon(mUrl, mTitle, this);
            startPlayLogic();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            startPlayLogic();
        }
    }

    private boolean isWifi() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Asks before playing on mobile data; the base plays without asking. */
    protected void showWifiDialog() {
        startPlayLogic();
    }

    public void onVideoPause() {
        if (mMediaPlayer != null && mCurrentState == CURRENT_STATE_PLAYING) {
            mMediaPlayer.pause();
            getCurrentPlayer().setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mMediaPlayer != null && mCurrentState == CURRENT_STATE_PAUSE) {
            mMediaPlayer.start();
            getCurrentPlayer().setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    public int getCurrentPositionWhenPlaying() {
        if (mMediaPlayer != null && (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE)) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    public int getDuration() {
        if (mMediaPlayer != null && (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE)) {
            try {
                return mMediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    private void releasePlayerOnly() {
        mHandler.removeCallbacks(mProgressTask);
        if (mMediaPlayer != null) {
            MediaPlayer player = mMediaPlayer;
            mMediaPlayer = null;
            if (mFullPlayer != null) mFullPlayer.mMediaPlayer = null;
            if (mOriginPlayer != null) mOriginPlayer.mMediaPlayer = null;
            player.release();
        }
    }

    /** Stops and frees the media player; the view goes back to normal. */
    public void release() {
        releasePlayerOnly();
        setStateAndUi(CURRENT_STATE_NORMAL);
        if (mFullPlayer != null) mFullPlayer.setStateAndUi(CURRENT_STATE_NORMAL);
    }

    private void updateProgress() {
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
        if (mProgressBar != null) mProgressBar.setProgress(progress);
        if (mBottomProgressBar != null) mBottomProgressBar.setProgress(progress);
        if (mCurrentTimeTextView != null) mCurrentTimeTextView.setText(CommonUtil.stringForTime(position));
        if (mTotalTimeTextView != null) mTotalTimeTextView.setText(CommonUtil.stringForTime(duration));
    }

    // ── states and UI ───────────────────────────────────────────────────

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        mHandler.removeCallbacks(mProgressTask);
        switch (state) {
            case CURRENT_STATE_NORMAL:
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                mHandler.post(mProgressTask);
                break;
            // No info listener is set on the media player, so nothing here enters this state; the
            // library's player switches to it when the media player reports that buffering
            // started.
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            default:
                break;
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void changeUiToNormal() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    protected void changeUiToPreparingShow() {
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    /**
     * The controls stay shown while playing here; the library hides them again after a short
     * delay.
     */
    protected void changeUiToPlayingShow() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    protected void changeUiToPlayingBufferingShow() {
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
    }

    protected void changeUiToPauseShow() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    protected void changeUiToError() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    protected void changeUiToCompleteShow() {
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
    }

    protected void hideAllWidget() {
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    protected void onClickUiToggle() {
        if (mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE) {
            hideAllWidget();
        } else {
            setStateAndUi(mCurrentState);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mStartButton) {
            clickStartIcon();
        } else if (v == mFullscreenButton) {
            if (mIfCurrentIsFullscreen) {
                clearFullscreenLayout();
            } else {
                startWindowFullscreen(getContext(), true, true);
            }
        } else if (v == mBackButton && mIfCurrentIsFullscreen) {
            clearFullscreenLayout();
        } else if (v == mTextureViewContainer && mIsTouchWiget) {
            onClickUiToggle();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mProgressTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int duration = getDuration();
        if (mMediaPlayer != null && duration > 0) {
            mMediaPlayer.seekTo((int) ((long) seekBar.getProgress() * duration / 100));
        }
        if (mCurrentState == CURRENT_STATE_PLAYING) mHandler.post(mProgressTask);
    }

    // ── surface ─────────────────────────────────────────────────────────

    protected void onSurfaceAvailable(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    protected void onSurfaceUpdated(Surface surface) {
    }

    protected boolean onSurfaceDestroyed(Surface surface) {
        if (mMediaPlayer != null && mSurface == surface) {
            mMediaPlayer.setSurface(null);
        }
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        onSurfaceAvailable(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Surface surface = mSurface;
        onSurfaceDestroyed(surface);
        if (surface != null) surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        onSurfaceUpdated(mSurface);
    }

    // ── fullscreen and small window ─────────────────────────────────────

    /** Shows a copy of this player over the activity's content; playback moves to it. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // actionBar and statusBar are ignored here; the library hides the action bar and status
        // bar according to them when it goes fullscreen.
        GSYBaseVideoPlayer copy = showCopy(context, true, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (copy != null && mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mUrl, mTitle, copy);
        }
        return copy;
    }

    /** Shows a copy of this player of the given size in the activity's corner. */
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        LayoutParams params = new LayoutParams(size.x, size.y);
        params.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
        return showCopy(getContext(), false, params);
    }

    private GSYBaseVideoPlayer showCopy(Context context, boolean fullscreen, LayoutParams params) {
        Activity activity = findActivity(context);
        if (activity == null) return null;
        ViewGroup content = activity.findViewById(android.R.id.content);
        GSYBaseVideoPlayer copy;
        try {
            copy = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, fullscreen);
        } catch (ReflectiveOperationException e) {
            try {
                copy = getClass().getConstructor(Context.class).newInstance(activity);
                copy.mIfCurrentIsFullscreen = fullscreen;
            } catch (ReflectiveOperationException e2) {
                return null;
            }
        }
        cloneParams(this, copy);
        copy.mMediaPlayer = mMediaPlayer;
        copy.mOriginPlayer = this;
        mFullPlayer = copy;
        content.addView(copy, params);
        copy.setStateAndUi(mCurrentState);
        GSYVideoManager.instance().setListener(copy);
        return copy;
    }

    /** Removes this fullscreen copy and hands playback back to the player it came from. */
    public void clearFullscreenLayout() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        GSYBaseVideoPlayer origin = mOriginPlayer;
        if (origin != null) {
            origin.mFullPlayer = null;
            origin.mMediaPlayer = mMediaPlayer;
            origin.setStateAndUi(mCurrentState);
            GSYVideoManager.instance().setListener(origin);
            if (mVideoAllCallBack != null) mVideoAllCallBack.onQuitFullscreen(mUrl, mTitle, origin);
        }
        mOriginPlayer = null;
    }

    protected void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        to.mUrl = from.mUrl;
        to.mTitle = from.mTitle;
        to.mCache = from.mCache;
        to.mPlayTag = from.mPlayTag;
        to.mPlayPosition = from.mPlayPosition;
        to.mSeekOnStart = from.mSeekOnStart;
        to.mVideoAllCallBack = from.mVideoAllCallBack;
        to.mNeedShowWifiTip = from.mNeedShowWifiTip;
        to.mIsTouchWiget = from.mIsTouchWiget;
        to.mNeedLockFull = from.mNeedLockFull;
        to.mLockLand = from.mLockLand;
        to.mSurface = null;
        if (to.mTitleTextView != null) to.mTitleTextView.setText(from.mTitle);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
