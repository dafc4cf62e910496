/*
 * Gives every RecordService.RecordListener callback an empty body, so a subclass such as the
 * anonymous listener in RecordNotification overrides only the events it needs.
 */
package com.zensavan.notification2;

import com.zensavan.RecordService;

/**
 * 录屏状态监听器的空实现
 */
public class RecordListenerAdapter implements RecordService.RecordListener {
    @Override
    public void onRecorderBooting() {

    }

    @Override
    public void onRecordPrepare() {

    }

    @Override
    public void onCountDownStart() {

    }

    @Override
    public void onRecordPrepareEnd(int state) {

    }

    @Override
    public void onRecordStart() {

    }

    @Override
    public void onOrientationChanged(int orientation) {

    }

    /**
     * Receives the final state, output path, a time value and any exception; this version ignores
     * them all.
     */
    @Override
    public void onRecordStop(int state, String filePath, long time, Exception e) {


    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordCancel() {

    }
}
