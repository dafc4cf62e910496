/*
 * Connects the shared RecordService to a view through the ViewCallback interface. Recorder events
 * become a small set of view states (0 idle, 1 countdown, 3 booting, 2 recording), and time ticks
 * become formatted strings. bind adds the listeners and replays the recorder's current state and
 * time, and unbind removes them. Start and stop calls are passed to the recorder only while it is
 * bound.
 */
package com.zensavan.ui;

import com.zensavan.RecordService;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.TimeFormat;

public class RecordButtonPresenter {
    /**
     * Set by bind and cleared by unbind. A null value makes startRecord and stopRecord do nothing.
     */
    private RecordService recorder;
    private ViewCallback viewCallback;
    /**
     * Only countdown, booting, start, stop and cancel produce a view state. Stop and cancel both
     * give 0, and the stop error code, file path and size are ignored here.
     */
    private RecordService.RecordListener stateListener = new RecordService.RecordListener() {
        public void onRecordPrepare() {
        }

        public void onRecordPrepareEnd(int errCode) {
        }

        public void onCountDownStart() {
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onStateChanged(1);
            }

        }

        public void onRecorderBooting() {
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onStateChanged(3);
            }

        }

        public void onRecordStart() {
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onStateChanged(2);
            }

        }

        public void onRecordStop(int errCode, String filePath, long fileSize, Exception exp) {
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onStateChanged(0);
            }

        }

        public void onRecordPause() {
        }

        public void onRecordResume() {
        }

        public void onRecordCancel() {
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onStateChanged(0);
            }

        }

        public void onOrientationChanged(int orientation) {
        }
    };
    /**
     * Turns each elapsed-time value into text with TimeFormat.formatDuration before passing it on,
     * so the view gets the same format as the time sent in bind.
     */
    private RecordService.TimeListener timeListener = new RecordService.TimeListener() {
        public void onTimeUpdate(long time) {
            String timeStr = TimeFormat.formatDuration(time);
            if (RecordButtonPresenter.this.viewCallback != null) {
                RecordButtonPresenter.this.viewCallback.onTimeChanged(timeStr);
            }

        }
    };

    /**
     * The recorder is fetched only once, and again after unbind, but the listeners are added on
     * every call to bind.
     */
    public void bind(ViewCallback callback) {
        this.viewCallback = callback;
        if (this.recorder == null) {
            this.recorder = RecordService.getInstance(AppContextHolder.getAppContext());
        }

        this.recorder.addListener(this.stateListener);
        this.recorder.addTimeListener(this.timeListener);
        // Replays the recorder's current state so that a view bound in the middle of a recording
        // matches it. Recorder 3 maps to view 1, 4 to 3, 5 or 6 to 2, and 1 to 0. Any other value
        // sends no state and leaves the view as it was.
        if (this.viewCallback != null) {
            int currState = this.recorder.getState();
            if (currState == 3) {
                this.viewCallback.onStateChanged(1);
            } else if (currState == 4) {
                this.viewCallback.onStateChanged(3);
            } else if (currState != 5 && currState != 6) {
                if (currState == 1) {
                    this.viewCallback.onStateChanged(0);
                }
            } else {
                this.viewCallback.onStateChanged(2);
            }

            // Sends the current recording time too, so the timer text is right before the next
            // tick arrives.
            String str = TimeFormat.formatDuration(this.recorder.getRecordTime());
            this.viewCallback.onTimeChanged(str);
        }

    }

    /**
     * Removes both listeners and drops the recorder. A later bind adds them again.
     */
    public void unbind() {
        // Removes both listeners from the recorder that added them, before the reference is
        // cleared.
        if (this.recorder != null) {
            this.recorder.removeListener(this.stateListener);
            this.recorder.removeTimeListener(this.timeListener);
        }
        this.recorder = null;
    }

    public void startRecord() {
        if (this.recorder != null) {
            this.recorder.startRecord();
        }

    }

    public void stopRecord() {
        if (this.recorder != null) {
            this.recorder.stopRecord();
        }

    }

    public interface ViewCallback {
        void onStateChanged(int state);

        void onTimeChanged(String time);
    }
}
