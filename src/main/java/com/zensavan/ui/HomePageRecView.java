/*
 * Shows a home-screen record button that starts or stops recording through a
 * RecordButtonPresenter. Each constructor inflates the layout and binds the presenter to a
 * callback. The callback switches between the idle and recording buttons according to the state
 * value it receives and shows the elapsed time. The presenter's listeners are removed when the
 * view is detached and added again when it is attached.
 */
package com.zensavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.bubble.DismissNotifier;
import com.zensavan.util.FastClickChecker;
import com.zensavan.util.TimeFormat;
import com.zensavan.threading.ThreadHelper;

public class HomePageRecView extends FrameLayout {
    private RecordButtonPresenter presenter;
    private RecordButtonPresenter.ViewCallback callback;
    private FrameLayout cardView;
    private View normalButton;
    private View recordingButton;
    private TextView timeText;
    /**
     * Holds the last state the callback gave: 0 idle, 1 and 3 between start and recording, 2
     * recording. The click handler uses it to decide what a click does.
     */
    private int recordState;
    private DismissNotifier dismissNotifier;

    public HomePageRecView(Context context) {
        super(context);
        this.initView(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    private void initView(Context context) {
        this.inflate(context, R.layout.durec_homepage_recbtn, this);
        this.cardView = (FrameLayout) this.findViewById(R.id.durec_home_recorder_cardview);
        this.normalButton = this.findViewById(R.id.durec_home_recorder_button_normal);
        this.recordingButton = this.findViewById(R.id.durec_home_recorder_button_recording);
        this.timeText = (TextView) this.findViewById(R.id.durec_home_recorder_time);
        // Clicks that arrive too soon after the previous one are dropped. Otherwise a click in
        // state 0 starts recording, a click in state 2 stops it, and a click in any other state
        // does nothing.
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!FastClickChecker.isFastClick()) {
                    if (HomePageRecView.this.recordState == 0) {
                        HomePageRecView.this.presenter.startRecord();
                    } else if (HomePageRecView.this.recordState == 2) {
                        HomePageRecView.this.presenter.stopRecord();
                    }

                }
            }
        });
        this.presenter = new RecordButtonPresenter();
        this.callback = new RecordButtonPresenter.ViewCallback() {
            public void onStateChanged(final int state) {
                // The update runs through ThreadHelper.runOnMain, so recordState and the view
                // changes are applied on the main thread in the order they were posted.
                ThreadHelper.runOnMain(new Runnable() {
                    public void run() {
                        HomePageRecView.this.recordState = state;
                        // On returning to idle, the timer text is reset to a zero duration so that
                        // an old time is not left showing.
                        if (state == 0) {
                            HomePageRecView.this.setClickable(true);
                            HomePageRecView.this.timeText.setText(TimeFormat.formatDuration(0L));
                            HomePageRecView.this.normalButton.setVisibility(View.VISIBLE);
                            HomePageRecView.this.recordingButton.setVisibility(View.GONE);
                        } else if (1 != state && 3 != state) {
                            if (2 == state) {
                                HomePageRecView.this.setClickable(true);
                                HomePageRecView.this.normalButton.setVisibility(View.GONE);
                                HomePageRecView.this.recordingButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // States 1 and 3 make the view unclickable until the state becomes 0
                            // or 2, so a click cannot interrupt the transition.
                            HomePageRecView.this.setClickable(false);
                        }

                    }
                });
            }

            public void onTimeChanged(String time) {
                HomePageRecView.this.timeText.setText(time);
            }
        };
        this.presenter.bind(this.callback);
    }

    /**
     * The listeners leave the shared recorder while the view is detached and come back on attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter fetches the recorder again if it was dropped, adds its listeners, and
        // sends the current state and time straight away, so the button catches up with recording
        // that changed while the view was detached.
        this.presenter.bind(this.callback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed before the superclass runs its detach code.
        this.presenter.unbind();
        super.onDetachedFromWindow();
    }

    public void setOnDismissListener(DismissNotifier.BubbleDismissListener listener) {
        // Does nothing while dismissNotifier is null, so the listener is simply not kept in that
        // case.
        if (this.dismissNotifier != null) {
            this.dismissNotifier.setDismissListener(listener);
        }

    }
}
