/*
 * A home-page record button that starts or stops screen recording and shows the elapsed time. It
 * owns a HomePageRecManager and registers that manager's callback during construction. The
 * callback stores the latest status, switches between the stopped and recording button views, and
 * blocks clicks during countdown and booting. A click starts recording only from STATUS_STOP and
 * stops it only from STATUS_RECORDING, and a stop with errCode 0 opens the result screen with the
 * service's detail.
 */
package com.zensavan.videoandsetting.view.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.scene.result.RecordResultActivity;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.TimeFormat;
import com.zensavan.threading.ThreadHelper;

public class HomePageRecView extends FrameLayout {

    public HomePageRecView(Context context) {
        super(context);
        initViews(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {
        // Kept so the stop callback can start the result activity.
        mContext = context;
        inflate(context, R.layout.durec_homepage_recbtn, this);
        mCardView = findViewById(R.id.durec_home_recorder_cardview);
        mRecStopView = findViewById(R.id.durec_home_recorder_button_normal);
        mRectRecordingView = findViewById(R.id.durec_home_recorder_button_recording);
        // The views must be found before setCallback below, which at once delivers the current
        // state and time and writes to mTimeView.
        mTimeView = findViewById(R.id.durec_home_recorder_time);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped before any analytics call or state change.
                if (FastClickChecker.isFastClick()) {
                    return;
                }

                Analytics.getInstance().logEvent("recoder_video_icon_click");
                // Taps in any other status only log the icon click.
                if (mCurrentStatus == HomePageRecManager.Callback.STATUS_STOP) {
                    mHomePageRecManager.start();
                } else if (mCurrentStatus == HomePageRecManager.Callback.STATUS_RECORDING) {
                    mHomePageRecManager.stop();
                    Analytics.getInstance().logEvent("recoder_video_icon_stop_click");
                }
            }
        });

        mHomePageRecManager = new HomePageRecManager();
        mHomePageRecManager.setCallback(new HomePageRecManager.Callback() {
            @Override
            public void onStatusChange(final int status) {
                // Status changes may arrive from the service's thread, so the view updates and the
                // mCurrentStatus write run on the main thread.
                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        HomePageRecView.this.mCurrentStatus = status;
                        if (status == HomePageRecManager.Callback.STATUS_STOP) {
                            setClickable(true);
                            // On stop the timer text shows a formatted zero.
                            mTimeView.setText(TimeFormat.formatDuration(0));
                            mRecStopView.setVisibility(View.VISIBLE);
                            mRectRecordingView.setVisibility(View.GONE);
                        } else if (HomePageRecManager.Callback.STATUS_COUNTDOWN == status
                                || HomePageRecManager.Callback.STATUS_BOOTING == status) {
                            // Clicks are disabled, so no start or stop can be requested while the
                            // recorder is counting down or starting up.
                            setClickable(false);
                        } else if (HomePageRecManager.Callback.STATUS_RECORDING == status){
                            setClickable(true);
                            mRecStopView.setVisibility(View.GONE);
                            mRectRecordingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onRecordingTimeUpdate(String time) {
                // Sets the text directly on the calling thread, unlike onStatusChange.
                mTimeView.setText(time);
            }

            @Override
            public void onStatusStop(int errCode, String detail) {
                // HomePageRecManager passes 0 on every stop, so this opens the result screen after
                // each stop. A cancel never reaches here.
                if (errCode == 0) {
                    RecordResultActivity.start(mContext, detail);
                }
            }
        });
    }

    public void showGuidanceWindow() {
        Context context = getContext();
        // One notifier is created and reused. Each call rebuilds its configuration from the
        // current resources.
        if (mGuideBubbleWindow == null) {
            mGuideBubbleWindow = new DismissNotifier(context);
        }
        DismissNotifier.BubbleConfig bubbleConfig = new DismissNotifier.BubbleConfig.BubbleConfigBuilder()
                .setText(getResources().getString(R.string.durec_guide_record_floating_window))
                .setGravity(Gravity.TOP)
                .setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.durec_guide_view_max_width))
                .setAnchor(this)
                .build();
        mGuideBubbleWindow.setConfig(bubbleConfig);
        mGuideBubbleWindow.show();
    }

    public void release() {
        if (mHomePageRecManager != null) {
            // Call this when the view is discarded, so the service no longer holds this view's
            // listeners.
            mHomePageRecManager.release();
        }
    }

    public void setOnDismissListener(DismissNotifier.BubbleDismissListener listener) {
        // Takes effect only after showGuidanceWindow has created the notifier. Earlier calls are
        // dropped.
        if (mGuideBubbleWindow != null) {
            mGuideBubbleWindow.setDismissListener(listener);
        }
    }

    private Context mContext;
    /**
     * 录屏按钮 View
     */
    private FrameLayout mCardView;
    /**
     * 录屏按钮 View(停止状态)
     */
    private View mRecStopView;
    /**
     * 录屏按钮 View(录制状态)
     */
    private View mRectRecordingView;
    /**
     * 当前录屏状态
     */
    private int mCurrentStatus;
    /**
     * 计时 View
     */
    private TextView mTimeView;

    /**
     * Created by the first showGuidanceWindow call and null before that.
     */
    private DismissNotifier mGuideBubbleWindow;
    /**
     * 录制管理类
     */
    private HomePageRecManager mHomePageRecManager;
}
