/*
 * Builds the merge editor's preview player. It inflates its layout into this view and places a GL
 * video view in a display area. Picture, caption and frame overlays sit above the video, and a
 * swappable controller goes either below the video or over it. Playback, selection and mode calls
 * are forwarded to one MergeRender created at construction. That render reports status back to
 * this view, which passes it to its own listener list. Filters are wired once at start-up: a
 * mosaic filter on the VIDEO layer, image and video background filters on the BEFORE layer, and an
 * optional preset filter on the AFTER layer. The display area is sized to fit the space the
 * controller leaves, and the resize waits for onLayout if the root has not been measured yet.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.player.exo.MergeExoGLVideoView;
import com.zensavan.videoandsetting.player.filter.BackgroundFilter;
import com.zensavan.videoandsetting.player.filter.mosaic.VideoMosaicFilter;
import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.CaptionWall;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.renderview.PictureWall;
import com.zensavan.videoandsetting.view.CropImageView;
import com.pelvalix.recorder.media.effect.BackgroundVideoFilter;
import com.pelvalix.recorder.media.effect.preset.FilterFactory;
import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.ErrorListener;
import com.pelvalix.recorder.media.filter.ScaleAndMoveFilter;
import com.pelvalix.recorder.media.render.filter.type.FilterLayer;
import com.pelvalix.recorder.media.util.ScaleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MergeRender.StatusListener so the render created in initRender can report status to
 * this view, which then passes it on in onStatus.
 */
public class MergeMediaPlayer extends ConstraintLayout implements MergeRender.StatusListener {
    private static final String TAG = "MergeMediaPlayer";
    /**
     * Controller modes for setMediaController. BELOW puts the controller in a fixed-height strip
     * under the display area, and getDisplayHeightByMode subtracts that height. FLOATING stretches
     * the controller over the player. Any other value gets full-size params, leaves the
     * constraints unchanged and has no height subtracted.
     */
    public static final int CTL_MODE_BELOW = 0x0010;
    public static final int CTL_MODE_FLOATING = 0x0020;
    private ConstraintLayout mRootView;
    private MergeExoGLVideoView mVideoPlayer;
    private FrameLayout mPlayerControllerContainer;
    private FrameLayout mOverLayContainer;
    private ConstraintLayout mDisplayArea;
    private ImageView mFrameContainer;
    private IntroOutroTemplateContainer mIntroOutroView;
    private FrameLayout mForegroundContainer;
    // 水印是否可以被关闭，默认可关闭
    private boolean watermarkClosable = true;
    private MergeMediaController mPlayerController;
    private PictureWall mPictureWall;
    private CaptionWall mCaptionWall;
    private CropImageView mCropImageView;

    /**
     * The AFTER-layer preset filter for mMagicFilterType, or null when FilterFactory returned none
     * for that type.
     */
    private @Nullable
    BaseFilter mMagicFilter;
    private BackgroundFilter mBgImageFilter;
    private BackgroundVideoFilter mBgVideoFilter;

    private int mControllerMode = CTL_MODE_BELOW;
    private MergeRender mMergeRender;
    /**
     * Starts at NONE, so calling setMagicFilter(FilterType.NONE) on a new player returns early and
     * never calls the factory.
     */
    private FilterType mMagicFilterType = FilterType.NONE;
    private VideoMosaicFilter mMosaicWall;

    /**
     * A resize requested before the root view had a size is stored in these three fields; -1 means
     * no stored target. The next onLayout uses it and then resets it.
     */
    private boolean isResizeMediaPlayerWhenLayout = false;
    private int mTargetWidthToResize = -1;
    private int mTargetHeightToResize = -1;

    /**
     * Every filter this view creates shares this listener. Each error is logged after posting to
     * the main thread through ThreadHelper.
     */
    private ErrorListener mFilterErrorListener = message -> ThreadHelper.runOnMain(() ->
            RecorderLog.logError(TAG, message));

    /**
     * Receivers of onStatus, without duplicates because addOnPlayerStatusChangeListener checks
     * contains first.
     */
    private List<MergeRender.StatusListener> mStatusListeners = new ArrayList<>();

    public MergeMediaPlayer(Context context) {
        super(context);
        init(context);
    }

    public MergeMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MergeMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Views and filters are set up before the render, so they already exist when MergeRender is
     * built with this view.
     */
    private void init(Context context) {
        initView(context);
        initRender();
    }


    private void initView(Context context) {
        // Inflates with this view as root, so the layout's views become children here and the
        // findViewById calls below can resolve them.
        LayoutInflater.from(context).inflate(R.layout.durec_merge_media_player_layout, this);
        mRootView = findViewById(R.id.merge_media_player_container);
        mVideoPlayer = findViewById(R.id.merge_video_player);
        mPlayerControllerContainer = findViewById(R.id.merge_controller_container);
        mOverLayContainer = findViewById(R.id.merge_overlay_container);
        mDisplayArea = findViewById(R.id.merge_media_player);
        mIntroOutroView = findViewById(R.id.merge_intro_outro_container);
        mCropImageView = findViewById(R.id.merge_crop_view);
        mForegroundContainer = findViewById(R.id.merge_media_player_foreground_container);
        // Starts the intro/outro container in READ_ONLY mode; setIntroOutroMode changes it later.
        setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
        mCaptionWall = new CaptionWall(getContext());
        mPictureWall = new PictureWall(getContext());
        // The picture wall goes in at index 0, and the caption wall and frame container are
        // appended after it. FrameLayout draws later children on top, so captions and the frame
        // appear above pictures.
        addOverlayViewAt(mPictureWall.getView(),0);
        addOverlayView(mCaptionWall.getView());
        mFrameContainer = new ImageView(getContext());
        // FIT_XY stretches any bitmap to fill the overlay container exactly, without keeping its
        // aspect ratio.
        mFrameContainer.setScaleType(ImageView.ScaleType.FIT_XY);
        mFrameContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addOverlayView(mFrameContainer);

        initFilter();
    }

    private void initFilter() {
        mMosaicWall = new VideoMosaicFilter();
        mMosaicWall.setOnErrorListener(mFilterErrorListener);
        // The mosaic filter works on the VIDEO layer. Both background filters go on the BEFORE
        // layer.
        mVideoPlayer.addFilter(mMosaicWall,FilterLayer.VIDEO);
        mBgImageFilter = new BackgroundFilter();
        mBgImageFilter.setOnErrorListener(mFilterErrorListener);
        //at the bottom
        mBgImageFilter.setVisible(false);
        // Both backgrounds start off: the image filter is hidden and the video filter is disabled.
        // setBackgroundBitmap and setBackgroundVideo switch between them.
        mVideoPlayer.addFilter(mBgImageFilter, FilterLayer.BEFORE);

        mBgVideoFilter = new BackgroundVideoFilter();
        mBgVideoFilter.setEnabled(false);
        mBgVideoFilter.setOnErrorListener(mFilterErrorListener);
        mVideoPlayer.addFilter(mBgVideoFilter, FilterLayer.BEFORE);
        // On every video change, passes the source rotation and size to the background video
        // filter so it follows the current clip.
        mVideoPlayer.setOnVideoChangeListener((rotation, srcWidth, srcHeight) ->
                mBgVideoFilter.onVideoChanged(rotation, srcWidth, srcHeight));
    }

    public CaptionWall getCaptionWall() {
        return mCaptionWall;
    }

    /**
     * Changes visibility only when it would actually change, and skips a null view.
     * hideCaptionWall uses GONE rather than INVISIBLE.
     */
    public void showCaptionWall(){
        View v = mCaptionWall.getView();
        if(v != null && v.getVisibility() != View.VISIBLE){
            v.setVisibility(View.VISIBLE);
        }
    }

    public void hideCaptionWall(){
        View v = mCaptionWall.getView();
        if(v != null && v.getVisibility() == View.VISIBLE){
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the AFTER-layer preset filter. Asking again for the current type returns at once.
     * Otherwise the old filter is removed first and the factory creates the new one. If the
     * factory returns null, no preset filter remains, but the type is still recorded, so asking
     * for it again does not retry. For example, going from NONE to X adds X's filter, X to X does
     * nothing, and X to Y removes X's filter before adding Y's.
     */
    public void setMagicFilter(FilterType type) {
        if (mMagicFilterType == type) {
            return;
        }
        if (mMagicFilter != null) {
            mVideoPlayer.removeFilter(mMagicFilter, FilterLayer.AFTER);
            mMagicFilter = null;
        }
        mMagicFilterType = type;
        mMagicFilter = FilterFactory.create(type);
        if (mMagicFilter != null) {
            mMagicFilter.setOnErrorListener(mFilterErrorListener);
            mVideoPlayer.addFilter(mMagicFilter, FilterLayer.AFTER);
        }
    }

    public PictureWall getPictureWall(){
        return mPictureWall;
    }

    public VideoMosaicFilter getMosaicWall(){
        return mMosaicWall;
    }

    /**
     * Passes every mosaic snippet of every item in the unit to the shared mosaic filter, then
     * clears the filter's selection. A null unit is ignored. The items and snippet lists are
     * iterated directly, so they must not be null. Nothing is removed first, so loading the same
     * unit twice calls addMosaic twice for each snippet.
     */
    public void loadMosaic(MergeUnit unit){
        if(unit == null) return;
        List<MergeItem> items = unit.mergeItems;
        for(MergeItem item : items){
            List<MosaicSnippetInfo> snippets = item.getMosaicInfoList();
            for(MosaicSnippetInfo snippetInfo : snippets){
                mMosaicWall.addMosaic(snippetInfo.id,snippetInfo.mosaicItem);
            }
        }
        mMosaicWall.unSelected();
    }

    /**
     * Same visibility handling as the caption wall: changes only when needed, skips a null view,
     * and hides with GONE.
     */
    public void showPictureWall(){
        View v = mPictureWall.getView();
        if(v != null && v.getVisibility() != View.VISIBLE){
            v.setVisibility(View.VISIBLE);
        }
    }

    public void hidePictureWall(){
        View v = mPictureWall.getView();
        if(v != null && v.getVisibility() == View.VISIBLE){
            v.setVisibility(View.GONE);
        }
    }

    public ImageView getFrameContainer() {
        return mFrameContainer;
    }

    /**
     * The scale-and-move, volume and zoom calls below go straight to the video view with no state
     * kept here.
     */
    public void setEnableScaleAndMove(boolean enabled) {
        mVideoPlayer.setEnableScaleAndMove(enabled);
    }

    public void setOnScaleAndMoveListener(ScaleAndMoveFilter.ZoomListener listener) {
        mVideoPlayer.setOnScaleAndMoveListener(listener);
    }

    public CropImageView getCropImageView() {
        return mCropImageView;
    }

    public void setVideoVolume(float volume) {
        mVideoPlayer.setVolume(volume);
    }

    public void zoomVideoLayer(float progress) {
        mVideoPlayer.zoomVideoLayer(progress);
    }

    public void recoveryVideoLayer() {
        mVideoPlayer.recoveryVideoLayer();
    }

    /**
     * Replaces any earlier controller view, fixes its size for the mode, changes the constraints,
     * then asks for a new layout. The mode is also stored because getDisplayHeightByMode needs it
     * later.
     */
    public void setMediaController(MergeMediaController controller, int mode) {
        mPlayerController = controller;
        mControllerMode = mode;
        mPlayerControllerContainer.removeAllViews();
        mPlayerControllerContainer.addView(controller, getParamByMode(mode));
        changeControllerContainerSizeByMode(mode);
        requestLayout();
    }

    public void setMediaControllerEnable(boolean enable) {
        if (mPlayerController != null) {
            mPlayerController.setControllerEnable(enable);
        }
    }

    /**
     * Only BELOW gives the controller a fixed height, taken from the dimen resource; every other
     * mode fills the container.
     */
    private FrameLayout.LayoutParams getParamByMode(int mode) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height;
        if (mode == CTL_MODE_BELOW) {
            height = getResources().getDimensionPixelOffset(R.dimen.durec_merge_media_controller_height);
        } else {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return new FrameLayout.LayoutParams(width, height);
    }

    /**
     * Clones the root's current constraints so only the changes below are applied. In BELOW, the
     * controller's top constraint is cleared, its height wraps, and the display area's bottom is
     * tied to the controller's top, so the video ends where the controller starts. In FLOATING,
     * the controller spans from the parent's top and the display area reaches the parent's bottom,
     * so the two overlap.
     */
    private void changeControllerContainerSizeByMode(int mode) {
        ConstraintSet set = new ConstraintSet();
        set.clone(mRootView);
        if (mode == CTL_MODE_BELOW) {
            set.clear(R.id.merge_controller_container, ConstraintSet.TOP);
            set.constrainDefaultHeight(R.id.merge_controller_container, ConstraintSet.MATCH_CONSTRAINT_WRAP);
            set.connect(R.id.merge_media_player, ConstraintSet.BOTTOM, R.id.merge_controller_container, ConstraintSet.TOP);
        } else if (mode == CTL_MODE_FLOATING) {
            set.connect(R.id.merge_controller_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.constrainDefaultHeight(R.id.merge_controller_container, ConstraintSet.MATCH_CONSTRAINT_SPREAD);
            set.connect(R.id.merge_media_player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }
        set.applyTo(mRootView);
    }

    public MergeExoGLVideoView getVideoPlayer() {
        return mVideoPlayer;
    }

    public IntroOutroTemplateContainer getIntroOutroView() {
        return mIntroOutroView;
    }

    public MergeMediaController getPlayerController(){
        return mPlayerController;
    }

    //====================api==================
    private void initRender() {
        if (mMergeRender != null) return;
        mMergeRender = new MergeRender(this);
        mMergeRender.addStatusListener(this);
    }

    /**
     * Seeks the render first, then moves an attached controller to the same progress.
     */
    public void seekTo(int progress) {
        mMergeRender.seekTo(progress);
        if (mPlayerController != null) {
            mPlayerController.seekTo(progress);
        }
    }

    public void start() {
        mMergeRender.start();
    }

    public void resume() {
        mMergeRender.resume();
    }

    public void pause() {
        mMergeRender.pause();
    }

    public void release() {
        mMergeRender.release();
    }

    public long getProgress() {
        return mMergeRender.getCurrentProgress();
    }

    public int getStatus() {
        return mMergeRender.getStatus();
    }

    public void selectedMergeItem(long id) {
        mMergeRender.selectItem(id);
    }

    public MergeItem getSelectedItem() {
        return mMergeRender.getSelectedItem();
    }

    public void setRenderMode(int renderMode) {
        mMergeRender.setRenderMode(renderMode);
    }

    public int getRenderMode() {
        return mMergeRender.getRenderMode();
    }

    public MergeRender getMergeRender() {
        return mMergeRender;
    }

    public void setTranslationMode(int translationMode) {
        mMergeRender.setTranslationMode(translationMode);
    }

    public int getTranlationMode() {
        return mMergeRender.getTranslationMode();
    }

    /**
     * Short form that passes -1 as the item id to select and false for firstEnter.
     */
    public void setDataSource(MergeUnit unit) {
        setDataSource(unit, -1, false);
    }

    /**
     * If the render reports status 2, it is paused before the unit is swapped. After each new
     * unit, an attached controller is bound to the render again.
     */
    public void setDataSource(MergeUnit unit, long newSelectItemId, boolean firstEnter) {
        if (mMergeRender.getStatus() == 2) {
            mMergeRender.pause();
        }
        mMergeRender.setMergeUnit(unit, newSelectItemId, firstEnter);
        if (mPlayerController != null) {
            mPlayerController.bind(mMergeRender);
        }
    }

    /**
     * After this call only the image background is on: the image is set, the video background is
     * disabled, and the image filter is shown. setBackgroundVideo does the opposite and leaves the
     * image in place.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        mBgImageFilter.setImage(bitmap);
        mBgVideoFilter.setEnabled(false);
        mBgImageFilter.setVisible(true);
    }

    public void setBackgroundVideo() {
        mBgVideoFilter.setEnabled(true);
        mBgImageFilter.setVisible(false);
    }

    /**
     * The blur level goes to both background filters, so it still applies after switching between
     * image and video backgrounds.
     */
    public void setBackgroundBlur(int blurLevel) {
        mBgImageFilter.setBlurLevel(blurLevel);
        mBgVideoFilter.setBlurLevel(blurLevel);
    }

    /**
     * Compares only direct children, by identity. addOverlayView and addOverlayViewAt use it so
     * the same view is never added twice.
     */
    public boolean isContainOverlayView(View v) {
        int count = mOverLayContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mOverLayContainer.getChildAt(i);
            if (child == v) {
                return true;
            }
        }
        return false;
    }

    public void addOverlayView(View v) {
        if (!isContainOverlayView(v)) {
            mOverLayContainer.addView(v);
        }
    }

    public void addOverlayViewAt(View v, int index){
        // Adds the view only if it is not already a child and the index is between 0 and the child
        // count, inclusive; anything else is ignored. For example, with 2 children, index 2
        // appends the view and index 3 adds nothing.
        if (!isContainOverlayView(v) && index >= 0 && index <= mOverLayContainer.getChildCount()) {
            mOverLayContainer.addView(v, index);
        }
    }

    public void removeOverlayView(View v) {
        mOverLayContainer.removeView(v);
    }


    /**
     * Same identity check as isContainOverlayView, but for the foreground container.
     * addViewToForeground uses it to avoid duplicates.
     */
    public boolean isForegroundContainView(View v) {
        int count = mForegroundContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mForegroundContainer.getChildAt(i);
            if (child == v) {
                return true;
            }
        }
        return false;
    }

    public void addViewToForeground(View v) {
        if (!isForegroundContainView(v)) {
            mForegroundContainer.addView(v);
        }
    }

    public void removeViewFromForeground(View v) {
        mForegroundContainer.removeView(v);
    }

    /**
     * The listener goes on the overlay container, so it fires when that container's layout
     * changes, not this whole view's.
     */
    public void addOnOverlaySizeChangeListener(OnLayoutChangeListener listener) {
        mOverLayContainer.addOnLayoutChangeListener(listener);
    }

    /**
     * Rotation goes to the background video filter and the main video together, so the background
     * stays aligned with the clip.
     */
    public void setRotate(int rotate) {
        mBgVideoFilter.setRotation(rotate);
        mVideoPlayer.setRotation(rotate, false);
    }

    /**
     * Gives the same crop rect to the background video filter and the player. setImageCrop below
     * does exactly the same.
     */
    public void setVideoCrop(RectF rect) {
        mBgVideoFilter.setCrop(rect);
        mVideoPlayer.setCropRect(rect, true);
    }

    public void setImageCrop(RectF rect) {
        mBgVideoFilter.setCrop(rect);
        mVideoPlayer.setCropRect(rect, true);
    }

    /**
     * Applies the speed only when the render's selected item is a video; with no selection, or a
     * non-video item, nothing happens.
     */
    public void setVideoSpeed(float speed) {
        MergeItem item = mMergeRender.getSelectedItem();
        if (item == null || !item.isVideo()) return;
        mVideoPlayer.setPlaybackSpeed(speed);
    }

    /**
     * Only stored here; getWatermarkClosable reads it back.
     */
    public void setWatermarkClosable(boolean closable) {
        watermarkClosable = closable;
    }

    public boolean getWatermarkClosable() {
        return watermarkClosable;
    }

    public void notifyRenderItem(long itemId, String params) {
        mMergeRender.renderItemByRenderer(itemId, params);
    }

    /**
     * After the children are laid out, applies a stored resize if the space is now positive and
     * both stored targets are positive. The stored request is cleared on every layout pass, so it
     * gets one later attempt at most.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Size targetSize = getDisplayHeightByMode();
        // apply a resize that was requested before the view had a size
        if (isResizeMediaPlayerWhenLayout && targetSize.getWidth() > 0 && targetSize.getHeight() > 0) {
            if (mTargetWidthToResize > 0 && mTargetHeightToResize > 0) {
                resizeMediaPlayerDisplayArea(mTargetWidthToResize, mTargetHeightToResize);
            }
        }
        isResizeMediaPlayerWhenLayout = false;
        mTargetWidthToResize = -1;
        mTargetHeightToResize = -1;
    }

    /**
     * Fits the requested width and height into the space from getDisplayHeightByMode using
     * ScaleUtil.fitRect with FIT_CENTER. Only the result's width and height are used: they become
     * the display area's layout size, and the crop view gets a rect of that size starting at the
     * origin. If the root is not measured yet, the target is stored for onLayout instead.
     */
    public void resizeMediaPlayerDisplayArea(int width, int height) {
        Size targetSize = getDisplayHeightByMode();
        if (targetSize.getWidth() <= 0 || targetSize.getHeight() <= 0) {
            // not measured yet, retry in onLayout
            isResizeMediaPlayerWhenLayout = true;
            mTargetWidthToResize = width;
            mTargetHeightToResize = height;
            return;
        }
        // Clears any stored request, so a later onLayout cannot apply an older size over this one.
        isResizeMediaPlayerWhenLayout = false;
        mTargetHeightToResize = -1;
        mTargetWidthToResize = -1;

        ViewGroup.LayoutParams params = mDisplayArea.getLayoutParams();
        Rect rect = ScaleUtil.fitRect(targetSize.getWidth(), targetSize.getHeight(), width, height, ScaleUtil.ScaleType.FIT_CENTER);
        params.width = rect.width();
        params.height = rect.height();
        mDisplayArea.setLayoutParams(params);
        mCropImageView.setImageRect(new Rect(0, 0, rect.width(), rect.height()));
    }

    /**
     * Reports the display area's current laid-out size, which is 0 by 0 before its first layout.
     */
    public Size getDisplayAreaSize() {
        return new Size(mDisplayArea.getWidth(), mDisplayArea.getHeight());
    }

    /**
     * Despite the name, returns the root's full width and a height reduced by the controller strip
     * in BELOW mode, clamped at 0. For example, with a 1080 by 1800 root and a 200 px controller
     * dimen, BELOW gives 1080 by 1600 and FLOATING gives 1080 by 1800. An unmeasured root in BELOW
     * gives 0 rather than -200.
     */
    public Size getDisplayHeightByMode() {
        int width = mRootView.getWidth();
        int height = mRootView.getHeight();
        if (mControllerMode == CTL_MODE_BELOW) {
            int controllerHeight = getResources().getDimensionPixelOffset(R.dimen.durec_merge_media_controller_height);
            height -= controllerHeight;
        }
        height = Math.max(0, height);
        return new Size(width, height);
    }

    /**
     * The intro and outro calls below go straight to the template container.
     */
    public void setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode mode) {
        mIntroOutroView.setDisplayMode(mode);
    }

    public void setIntroInfo(IntroOutroInfo info) {
        mIntroOutroView.setIntroInfo(info);
    }

    public void setOutroInfo(IntroOutroInfo info) {
        mIntroOutroView.setOutroInfo(info);
    }

    public void showIntro() {
        mIntroOutroView.showIntro();
    }

    public void hideIntro() {
        mIntroOutroView.hideIntro();
    }

    public void showOutro() {
        mIntroOutroView.showOutro();
    }

    public void hideOutro() {
        mIntroOutroView.hideOutro();
    }

    public void setIntroAlpha(float alpha) {
        mIntroOutroView.setIntroAlpha(alpha);
    }

    public void setOutroAlpha(float alpha) {
        mIntroOutroView.setOutroAlpha(alpha);
    }

    /**
     * These listeners are set directly on the render. Status listeners are different: they are
     * kept in this view's own list.
     */
    public void setSelectItemListener(MergeRender.SelectItemListener listener) {
        mMergeRender.setSelectItemListener(listener);
    }

    public void setErrorListener(MergeRender.ErrorListener listener) {
        mMergeRender.setErrorListener(listener);
    }

    public void setCompletedListener(MergeRender.CompletedListener listener) {
        mMergeRender.setCompletedListener(listener);
    }

    public void setOnChangeLayerListener(MergeRender.ChangeLayerListener listener) {
        mMergeRender.setOnChangeLayerListener(listener);
    }

    /**
     * The contains check stops the same listener from being added twice and called twice per
     * status.
     */
    public void addOnPlayerStatusChangeListener(MergeRender.StatusListener listener) {
        if (!mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    public void removeOnPlayerStatusChangeListener(MergeRender.StatusListener listener) {
        mStatusListeners.remove(listener);
    }

    public void setPreparedListener(MergeRender.PrepareListener listener) {
        mMergeRender.setPreparedListener(listener);
    }

    /**
     * The render registered in initRender calls this. Each status goes to the listeners in the
     * order they were added.
     */
    @Override
    public void onStatus(int status) {
        for (MergeRender.StatusListener listener : mStatusListeners) listener.onStatus(status);
    }
}
