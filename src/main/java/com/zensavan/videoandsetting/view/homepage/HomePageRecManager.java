/*
 * Bridges the shared RecordService to a single UI Callback. It registers status and time listeners
 * on the service, turns service events into four status codes and formatted time strings, and
 * passes them to the callback. setCallback must run first because it obtains the service and
 * registers the listeners; until then start and stop do nothing. release unregisters both
 * listeners and drops the service reference.
 */
package com.zensavan.videoandsetting.view.homepage;

import com.zensavan.RecordService;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.TimeFormat;

/**
 * 主页部分保存一份 RecordService 实例，通过回调的方式向外通知
 */

public class HomePageRecManager {

    /**
     * Status codes are plain ints, and consumers compare them with these constants.
     */
    public interface Callback {

        /** 默认状态 */
        int STATUS_STOP = 0;
        /** 倒计时状态 */
        int STATUS_COUNTDOWN = 1;
        /** 录制状态 */
        int STATUS_RECORDING = 2;
        /** 开机状态 */
        int STATUS_BOOTING = 3;

        void onStatusChange(int status);
        void onRecordingTimeUpdate(String time);
        void onStatusStop(int errCode, String detail);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
        // Fetched lazily, so calling setCallback after release obtains the service again.
        if (mRecordService == null) {
            // 使用 ApplicationContext
            mRecordService = RecordService.getInstance(
                    AppContextHolder.getAppContext());
            mRecordService.setTag("home_record");
        }
        // Both listeners are added on every setCallback call, including repeat calls and a null
        // callback.
        mRecordService.addListener(mServiceStatusListener);
        mRecordService.addTimeListener(mTimeUpdateListener);
        // Replays the current service state, so a newly attached view starts in step instead of
        // waiting for the next event.
        if (mCallback != null) {
            // 将服务的状态码映射为回调状态
            int serviceRecordState = mRecordService.getState();
            // Service states not listed here, such as 0 or 2, send no status change, and the
            // callback keeps its previous status.
            if (serviceRecordState == 3) {
                mCallback.onStatusChange(Callback.STATUS_COUNTDOWN);
            } else if (serviceRecordState == 4) {
                mCallback.onStatusChange(Callback.STATUS_BOOTING);
            } else if (serviceRecordState == 5 || serviceRecordState == 6) {
                mCallback.onStatusChange(Callback.STATUS_RECORDING);
            } else if (serviceRecordState == 1) {
                mCallback.onStatusChange(Callback.STATUS_STOP);
            }
            // The time is pushed even when the service is not recording.
            String time = TimeFormat.formatDuration(mRecordService.getRecordTime());
            mCallback.onRecordingTimeUpdate(time);
        }
    }

    public void start() {
        if (mRecordService != null) {
            mRecordService.startRecord();
        }
    }

    public void stop() {
        if (mRecordService != null) {
            mRecordService.stopRecord();
        }
    }

    public void release() {
        if (mRecordService != null) {
            mRecordService.removeListener(mServiceStatusListener);
            mRecordService.removeTimeListener(mTimeUpdateListener);
        }
        // Cleared so start and stop do nothing until setCallback runs again.
        mRecordService = null;
    }

    private RecordService mRecordService;

    /**
     * Every handler checks mCallback, which may be null. Prepare, pause, resume and orientation
     * events are not passed on.
     */
    private RecordService.RecordListener mServiceStatusListener = new RecordService.RecordListener() {
        @Override
        public void onCountDownStart() {
            if (mCallback != null) {
                mCallback.onStatusChange(Callback.STATUS_COUNTDOWN);
            }
        }

        @Override
        public void onRecorderBooting() {
            if (mCallback != null) {
                mCallback.onStatusChange(Callback.STATUS_BOOTING);
            }
        }

        @Override
        public void onRecordPrepare() {

        }

        @Override
        public void onRecordPrepareEnd(int errCode) {

        }

        @Override
        public void onRecordStart() {
            if (mCallback != null) {
                mCallback.onStatusChange(Callback.STATUS_RECORDING);
            }
        }

        @Override
        public void onRecordPause() {

        }

        @Override
        public void onRecordResume() {

        }

        @Override
        public void onRecordStop(int errCode, String errDetail, long duration, Exception e) {
            if (mCallback != null) {
                mCallback.onStatusChange(Callback.STATUS_STOP);
                // Always reports errCode 0 with errDetail, whatever errCode, duration or exception
                // the service passed.
                mCallback.onStatusStop(0, errDetail);
            }
        }

        @Override
        public void onRecordCancel() {
            // A cancel maps to STATUS_STOP but, unlike a stop, sends no onStatusStop.
            if (mCallback != null) {
                mCallback.onStatusChange(Callback.STATUS_STOP);
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {

        }
    };

    private RecordService.TimeListener mTimeUpdateListener = new RecordService.TimeListener() {
        @Override
        public void onTimeUpdate(long recordTime) {
            // Formatted before the null check, on whatever thread the service calls from.
            String timeText = TimeFormat.formatDuration(recordTime);
            if (mCallback != null) {
                mCallback.onRecordingTimeUpdate(timeText);
            }
        }
    };

    private Callback mCallback;
}
