/*
 * Shows a full-screen preview of a MergeUnit and lets the user save it as a merged video. The
 * static start() methods store the unit, a finish task and player modes in static fields before
 * launching, and onCreate reads them, so the latest call wins; finish() clears only the finish
 * task and tool view. Playback begins after the player's first layout, and a floating controller
 * fades in and out on taps and after a timeout. Save captures intro/outro bitmaps, releases the
 * player and runs an LpMerger. The merger's listener drives the progress view and notification
 * and, on success, opens the result screen and finishes.
 */
package com.zensavan.videoandsetting.videos.merge;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zensavan.R;
import com.zensavan.base.BaseActivity;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.Size;
import com.zensavan.notification2.ProgressNotification;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.videoandsetting.videos.LpVideoEditResultActivity;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.IToolView;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeCanvasUtils;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeVideoImagePreviewController;
import com.zensavan.videoandsetting.view.VideoEditProgressView;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MergeVideoAndImagePreviewActivity extends BaseActivity {
    private static final String TAG = "MergeVideoAndImagePreviewActivity";
    /**
     * Run after a successful save; when null, the save button is hidden.
     */
    private static Runnable sSaveFinishTask;
    protected static final int FADE_OUT = 1;
    /**
     * Delay in milliseconds before the controller fades out.
     */
    protected static final int DEFAULT_TIME_OUT = 3000;

    private static MergeUnit sMergeUnit;
    private static int sRenderMode;
    private static int sTranslationMode;
    private static String sSource;
    private static IToolView sIToolView;


    /**
     * Handles only FADE_OUT, which hides the controller.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case FADE_OUT:
                    hide();
                    break;
            }
            return false;
        }
    });
    private ProgressNotification mProgressNotification;
    protected boolean mShowing;
    private MergeMediaPlayer mMediaPlayer;
    protected ObjectAnimator mControllerAnimator;
    private MergeVideoImagePreviewController mController;
    private VideoEditProgressView mProgressView;
    private LpMerger mLpMerger;
    private List<MergeItem> mDataSourceList;

    public static void start(Context context, Runnable finishTask, MergeUnit mergeUnit) {
        start(context, finishTask, mergeUnit, 0, 0, null);
    }

    /**
     * The statics must be set before startActivity because onCreate reads them; nothing travels in
     * the intent.
     */
    public static void start(Context context, Runnable finishTask, MergeUnit mergeUnit, int translationMode, int renderMode, IToolView iToolView) {
        sSaveFinishTask = finishTask;
        sMergeUnit = mergeUnit;
        sTranslationMode = translationMode;
        sRenderMode = renderMode;
        sIToolView = iToolView;
        Intent intent = new Intent(context, MergeVideoAndImagePreviewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.durec_merge_video_and_image_preview_activity);
        // Static fields don't survive the process being recreated, so a restored activity can find
        // no unit and closes at once.
        if (sMergeUnit == null) {
            finish();
            return;
        }
        decideOrientation(sMergeUnit);
        initView();
        if (sSaveFinishTask == null) {
            mController.hideSaveButton();
        }
        // Waits for the player's first layout before loading mosaic and data and starting
        // playback. The listener removes itself so this runs once, and it does nothing if the
        // activity is already gone.
        mMediaPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mMediaPlayer == null || isDestroyed()) {
                    return;
                }
                mMediaPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mMediaPlayer.loadMosaic(sMergeUnit);
                mMediaPlayer.setDataSource(sMergeUnit);
                mMediaPlayer.start();

                show();
            }
        });
    }


    /**
     * A canvas that is square or taller than wide gives portrait: 1080x1920 and 1080x1080 give
     * portrait, while 1920x1080 gives landscape. A null unit or size leaves orientation unchanged.
     */
    private void decideOrientation(final MergeUnit mergeUnit) {
        if (mergeUnit == null) {
            return;
        }
        Size size = MergeCanvasUtils.getCanvasSize(mergeUnit, null);
        if (size == null) {
            return;
        }
        if (size.getWidth() <= size.getHeight()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The controller must exist before the player is given it. Playback errors are toasted only
     * for video items, so a failing image stays silent.
     */
    private void initView() {
        // init player

        mController = new MergeVideoImagePreviewController(this);

        mMediaPlayer = findViewById(R.id.merge_preview_player);
        mMediaPlayer.setRenderMode(sRenderMode);
        mMediaPlayer.setTranslationMode(sTranslationMode);
        mMediaPlayer.setWatermarkClosable(false);

        mController.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles the controller; returning false leaves the event
                // unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mShowing) {
                        hide();
                    } else {
                        show();
                    }
                }
                return false;
            }
        });
        mController.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mController.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        mMediaPlayer.setMediaController(mController, MergeMediaPlayer.CTL_MODE_FLOATING);
        mMediaPlayer.setErrorListener(new MergeRender.ErrorListener() {
            @Override
            public void onError(MergeItem dataSource) {
                if (dataSource.isVideo()) {
                    ToastUtil.showLongToast(android.R.string.VideoView_error_text_unknown);
                }
            }
        });
        mProgressView = findViewById(R.id.merge_preview_progress_view);
        mProgressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMerge();
            }
        });

        mProgressNotification = new ProgressNotification(this);
    }

    private void show() {
        show(DEFAULT_TIME_OUT);
    }

    /**
     * Fades the controller in if it is hidden and restarts the fade-out countdown. Any nonzero
     * timeout schedules FADE_OUT after DEFAULT_TIME_OUT, not after the value given. A timeout of 0
     * keeps the controller up with no pending fade, which is how Save uses it.
     */
    private void show(final int timeout) {
        if (!mShowing) {
            showMediaController();
        }
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            Message message = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(message, DEFAULT_TIME_OUT);
        }
    }

    private void hide() {
        if (mShowing) {
            hideMediaController();
        }
    }

    /**
     * Ignored while a fade is running, so a tap or FADE_OUT during the 300 ms animation leaves
     * mShowing unchanged. Buttons are enabled as the fade from the current alpha to 1 begins.
     */
    protected void showMediaController() {
        if (mControllerAnimator != null && mControllerAnimator.isRunning()) {
            return;
        }
        mShowing = true;
        mController.setButtonsEnable(true);
        mControllerAnimator = ObjectAnimator.ofFloat(mController, "alpha", 1.0f);
        mControllerAnimator.setDuration(300);
        mControllerAnimator.start();
    }

    /**
     * Buttons are disabled only when the fade-out ends, so a transparent controller doesn't take
     * clicks.
     */
    protected void hideMediaController() {
        if (mControllerAnimator != null && mControllerAnimator.isRunning()) {
            return;
        }
        mShowing = false;
        mControllerAnimator = ObjectAnimator.ofFloat(mController, "alpha", 0.0f);
        mControllerAnimator.setDuration(300);
        mControllerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mController.setButtonsEnable(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mControllerAnimator.start();
    }

    /**
     * Pauses playback and pins the controller on screen before the merge starts.
     */
    private void onSaveClick() {
        mMediaPlayer.pause();
        show(0);
        onSaveClickImpl();
    }

    private void onConfirmImpl() {
        if (sSaveFinishTask != null) {
            sSaveFinishTask.run();
        }
        finish();
    }

    /**
     * Clears the finish task and tool view but keeps sMergeUnit.
     */
    @Override
    public void finish() {
        super.finish();
        sSaveFinishTask = null;
        sIToolView = null;
    }

    /**
     * Bitmaps are captured first, while the player's intro/outro view still exists, because
     * startMergeImpl releases the player. The list copies the unit's items, and an empty unit ends
     * with a failure toast and no merge.
     */
    private void onSaveClickImpl() {
        if (mDataSourceList == null) {
            mDataSourceList = new ArrayList<>();
        }
        // Prepare intro & outro data from preview UI
        prepareIntroOutroBitmap();
        mDataSourceList.clear();
        mDataSourceList.addAll(sMergeUnit.mergeItems);
        if (!checkDataSourceValid()) {
            ToastUtil.showLongToast(R.string.durec_common_video_fail);
            return;
        }

        startMergeImpl();
    }

    /**
     * Writes into the shared unit's own items; items without introOutroInfo are left as they are.
     */
    private void prepareIntroOutroBitmap() {
        for (MergeItem item : sMergeUnit.mergeItems) {
            if (item.isIntro() && item.introOutroInfo != null) {
                item.introOutroInfo.bitmap = mMediaPlayer.getIntroOutroView().getIntroBitmap();
            } else if (item.isOutro() && item.introOutroInfo != null) {
                item.introOutroInfo.bitmap = mMediaPlayer.getIntroOutroView().getOutroBitmap();
            }
        }
    }

    private boolean checkDataSourceValid() {
        return (mDataSourceList != null && mDataSourceList.size() > 0);
    }

    /**
     * Releases the player and cancels any earlier merger before a fresh LpMerger replaces the
     * field.
     */
    private void startMergeImpl() {
        mMediaPlayer.release();
        cancelMerge();
        mLpMerger = new LpMerger(sMergeUnit, this);
        mLpMerger.setOnMergeListener(mMergeListener);
        mLpMerger.start();
    }

    @Override
    public void onBackPressed() {
        // While the progress view is visible, back cancels the merge instead of leaving.
        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            cancelMerge();
        } else {
            super.onBackPressed();
        }
    }

    private void cancelMerge() {
        if (mLpMerger != null) {
            mLpMerger.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        cancelMerge();
        recycleAnimator();
        // Removing messages keeps a pending FADE_OUT from calling hide() after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    private void recycleAnimator() {
        if (mControllerAnimator != null) {
            // Listeners go first so end() doesn't fire the fade-out end callback that touches the
            // controller.
            mControllerAnimator.removeAllListeners();
            mControllerAnimator.end();
            mControllerAnimator.cancel();
            mControllerAnimator = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    private void resumePlayer() {
        // A merge cancelled by onDestroy reports its cancel after the player was released there.
        if (mMediaPlayer != null && !isDestroyed()) {
            mMediaPlayer.resume();
        }
    }

    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Maps merge events onto the progress view and notification. On cancel and error, playback
     * resumes and the progress UI is dismissed; the error toast itself comes from LpMerger.
     */
    private LpMerger.DuMergeListener mMergeListener = new LpMerger.DuMergeListener() {

        @Override
        public void onMergeStart() {
            mProgressView.show();
        }

        @Override
        public void onMergeStop(String path, boolean ads) {
            // Registers the output with the app context, then dismisses progress, opens the result
            // screen, runs the finish task and closes this preview.
            VideoRecordHelper.recordVideo(AppContextHolder.getContext(), path, ads);

            mProgressView.hide();
            mProgressNotification.cancel();
            ToastUtil.showLongToast(getApplicationContext(), R.string.durec_cut_toast_success);
            LpVideoEditResultActivity.start(MergeVideoAndImagePreviewActivity.this, path, ads);

            if (sSaveFinishTask != null) {
                sSaveFinishTask.run();
            }
            if (mDataSourceList != null) {
                for (MergeItem item : mDataSourceList) {
                    if (item.isVideo()) {
                        MergeTimeTranslation.translateDurationToMaxProgress(0, item);
                    } else if (item.isImage()) {
                        item.getDuration();
                    }
                }
            }
            finish();
        }


        @Override
        public void onMergeCancel() {
            resumePlayer();
            mProgressView.hide();
            mProgressNotification.cancel();
        }

        @Override
        public void onUpdateProgress(int progress) {
            // The same value feeds both the view and the notification.
            mProgressView.setProgress(progress);
            mProgressNotification.updateProgress(progress);
        }

        @Override
        public void onMergeError(Exception e) {
            resumePlayer();
            mProgressView.hide();
            mProgressNotification.cancel();
        }
    };

    @Override
    public String getActivityAlias() {
        return "MergeVideoAndImagePreviewActivity";
    }
}
