/*
 * Runs one screen recording from request to finished file. RecordService is a process-wide
 * singleton. startRecord runs a chain of callbacks: storage permission and space check, then
 * microphone permission, then screen-capture permission, then notifyPrepareEnd. On success,
 * notifyPrepareEnd configures the RecordController, adds the watermark layer, and starts either a
 * countdown or a short delay. The controller reports back through the StatusListener and
 * ProgressListener methods here, which update the numeric state and fan events out to
 * RecordListeners. Receivers for battery, screen and phone events, plus a free-space watchdog
 * thread, can pause or stop the recording, and each such stop records a reason code for
 * onRecordStop.
 */
package com.zensavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.andpermission.Permissions;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.media.VideoFileInfo;
import com.zensavan.floatingwindow.BaseFloatingWindow;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.floatingwindow.other.DuCountdownView;
import com.zensavan.floatingwindow.other.NoSpaceDialog;
import com.zensavan.floatingwindow.other.WarningDialog;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.utils.ScreenStateUtil;
import com.zensavan.util.SystemSettings;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.permission.AudioPermissionHelper;
import com.zensavan.permission.DialogActivity;
import com.zensavan.permission.PermissionRequester;
import com.zensavan.permission.PermissionDialogs;
import com.zensavan.permission.ScreenRecordPermissionManager;
import com.zensavan.permission.TransparentActivity;
import com.zensavan.view.ToastUtil;
import com.zensavan.videoandsetting.WaterMark;
import com.pelvalix.recorder.media.RecordController;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.util.MediaFormatUtil;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Mutable recorder state is guarded by this object's monitor; the listener set is guarded by its
 * own lock, and each fan-out loop holds that lock while calling listeners.
 */
public class RecordService implements RecordController.StatusListener, RecordController.ProgressListener {


    /**
     * Holds the application context so the singleton keeps no activity alive; every receiver,
     * dialog and settings call uses it.
     */
    private final Context appContext;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * release sets it back to null.
     */
    private static volatile RecordService instance;
    private String tag;
    // 1 waiting, 2 preparing, 3 countdown, 4 starting, 5 recording, 6 paused
    private int state = 1;
    /**
     * True from startCountdown until the countdown view reports it has finished.
     */
    private boolean countingDown;
    /**
     * Encode level read in configMediaRecorder; it decides isPauseSupported, is stored as the
     * recommend flag in metadata, and value 1 triggers the vendor-specific activity launch in
     * startRecordImpl.
     */
    private int mode;
    private RecordController recorder;
    /**
     * Written only when checkStorage returns SUPPORT; configMediaRecorder hands it to the recorder
     * and the watchdog polls its directory.
     */
    private String savePath;
    /**
     * The show_touches value to apply while recording, cached from MediaRecordParams in
     * configMediaRecorder.
     */
    private boolean showTouches;
    private WatchdogThread watchdog;
    private RecordController.FormatListener formatListener;
    private FloatingWindowHelper floatingWindow;
    /**
     * Last video format reported by the recorder; writeMetadata reads bitrate, frame rate and
     * codec name from it.
     */
    private MediaFormat mediaFormat;
    /**
     * Passed to VideoRecordHelper when a finished file is registered in onError; set by
     * applyWatermark.
     */
    private boolean watermarkEnabled;
    private BroadcastReceiver stateReceiver;
    /**
     * Removing the last listener releases the whole service, so callers must keep one registered
     * for as long as they need recording.
     */
    private final Set<RecordListener> recordListeners = new CopyOnWriteArraySet<>();
    /**
     * The user's own show_touches value, captured before it is overridden so it can be put back.
     */
    private boolean savedShowTouches;
    /**
     * True while show_touches holds our override; whichever of stopAndReset and finishRecord runs
     * first clears it, so the setting is restored once per recording.
     */
    private volatile boolean showTouchesSaved;
    /**
     * Why recording stopped: 0 for a requested stop, 2 for low storage, 5 for screen off, 7 for
     * low battery; onError passes it to onRecordStop.
     */
    private int stopReason = 0;
   private RecordController.RecordListener statsCallback;


    private Set<TimeListener> timeListeners = new HashSet<>();
    /**
     * Progress value, in milliseconds, last sent to time listeners; stopAndReset zeroes it.
     */
    private long  recordTime = 0;

    /**
     * Registers the battery receiver at once so batteryPercent is known before the first
     * checkStorage.
     */
    private RecordService(final Context context) {
        this.formatListener = new RecordController.FormatListener() {
            @Override
            public void onFormatChanged(MediaFormat format, boolean audio) {
                // Only video formats are kept; audio format changes are ignored.
                if (!audio)
                    mediaFormat = format;
            }
        };
        this.statsCallback = new RecordController.RecordListener() {
             int lastWidth =-1;
             int lastHeight = -1;
        };
        this.appContext = context.getApplicationContext();
        registerBatteryReceiver();
    }


    public void addListener(RecordListener listener) {
        synchronized (recordListeners) {
            recordListeners.add(listener);
        }
    }

    /**
     * Release runs inside the listener lock and clears the singleton, so the next getInstance
     * builds a fresh service.
     */
    public void removeListener(RecordListener listener) {
        synchronized (recordListeners) {
            recordListeners.remove(listener);
            if (recordListeners.size() <= 0) {
                release();
            }
        }
    }



    /**
     * Only countdown, starting and recording set the global recording flag; waiting, preparing and
     * paused clear it.
     */
    private synchronized void setState(int state) {
        this.state = state;
        if (state == 3 || state == 4
                || state == 5) {
            RecordFlags.recording = true;
        } else {
            RecordFlags.recording = false;
        }
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized boolean isState(int state) {
        return getState() == state;
    }

    @Override
    public void onStart() {
        setState(5);
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordStart();
            }
        }
        // The floating window is shown only when the config's isSfdw flag is true.
        if (floatingWindow != null && DurecConfig.getInstance(appContext).isSfdw()) {
            floatingWindow.dispatchToggle(true);
        }
        // The Irs flag is set true here; stopAndReset and release set it back to false.
        DurecConfig.getInstance(appContext).setIrs(true);
    }


    @Override
    public void onError(String url, long duration, Exception error) {
        stopAndReset();
        if (!TextUtils.isEmpty(url)) {
            VideoRecordHelper.recordVideo(appContext, url, watermarkEnabled);
            writeMetadata(url);
        }
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordStop(this.stopReason, url, duration, error);
            }
        }
    }

    /**
     * The file's modification time becomes the creation time. Format fields are filled only if a
     * video format was reported, and a failed save is logged and ignored.
     */
    private void writeMetadata(String url) {
        File videoFile = new File(url);
        VideoFileInfo videoFileInfo = new VideoFileInfo();
        videoFileInfo.setRecommendFlag(mode);
        videoFileInfo.setCreateTime(videoFile.lastModified());
        if (mediaFormat != null) {
            videoFileInfo.setVideoBitrate(MediaFormatUtil.getInteger(mediaFormat, MediaFormat.KEY_BIT_RATE));
            videoFileInfo.setVideoFrameRate(MediaFormatUtil.getInteger(mediaFormat, MediaFormat.KEY_FRAME_RATE));
            videoFileInfo.setVideoName(MediaFormatUtil.getString(mediaFormat, "codec-name"));
        }
        try {
            VideoFileInfo.saveToFile(videoFile, videoFileInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        setState(6);
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordPause();
            }
        }
    }

    @Override
    public void onResume() {
        setState(5);
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordResume();
            }
        }
    }

    @Override
    public void onStop() {
        stopAndReset();
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordCancel();
            }
        }
    }

    public void prepareRecord() {
        setState(2);
        synchronized (recordListeners) {
            for(RecordListener listener : recordListeners){
                listener.onRecordPrepare();
            }
        }
    }

    /**
     * errCode 0 means all permissions were granted, 1 that the audio step was cancelled, and 2
     * that screen capture was refused. A failure returns the state to waiting before listeners are
     * told. Success configures and starts recording only after listeners have handled the event.
     */
    public void notifyPrepareEnd(int errCode) {
        if (errCode != 0) {
            setState(1);
        }
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecordPrepareEnd(errCode);
            }
        }
        if(errCode == 0) {
            prepareAndConfigure();
            startDelayed();
        }
    }

    /**
     * Undoes everything startRecordImpl set up: it unregisters receivers, hides the floating
     * window, restores show_touches, stops the watchdog and returns to waiting.
     */
    private void stopAndReset() {
        this.recordTime = 0;

        unregisterStateReceivers();
        if (floatingWindow != null) {
            floatingWindow.dispatchToggle(false);
        }

        DurecConfig.getInstance(appContext).setIrs(false);

        if (showTouchesSaved) {
            showTouchesSaved = false;
            SystemSettings.putSystemInt(appContext, "show_touches", savedShowTouches ? 1 : 0);
        }
        if (watchdog != null) {
            watchdog.cancel();
        }
        onIdle();
        setState(1);
    }
    /**
     * Time listeners are kept in a plain set and are notified on the main thread.
     */
    public void addTimeListener(TimeListener timeListener) {
        timeListeners.add(timeListener);
    }

    public void removeTimeListener(TimeListener timeListener) {
        timeListeners.remove(timeListener);
    }


    public long getRecordTime() {
        return this.recordTime;
    }

    /**
     * Forwards progress only while recording, and only when the whole-second value changes. With a
     * stored value of 2300, a report of 2950 gives 2 == 2 and is dropped; a report of 3010 gives 3
     * != 2, so it is posted and stored.
     */
    @Override
    public void onProgress(final long recordTime) {
        if(isState(5) && this.recordTime / 1000L != recordTime / 1000L) {
            ThreadHelper.runOnMain(() -> {
                notifyTimeListeners(recordTime);
            });
            this.recordTime = recordTime;
        }

    }

    private void notifyTimeListeners(long recordTime) {
        for (TimeListener listener : timeListeners) {
            listener.onTimeUpdate(recordTime);
        }
    }


    public interface TimeListener {
        void onTimeUpdate(long recordTime);
    }


    public static interface RecordListener {
        void onRecordPrepare();

        void onRecordPrepareEnd(int what);

        void onCountDownStart();

        void onRecordStart();

        void onOrientationChanged(int newOrientation);

        void onRecordStop(int reason, String filePath, long duration, Exception error);


        void onRecordCancel();

        void onRecordPause();

        void onRecordResume();

        void onRecorderBooting();
    }

    /**
     * The context is used only when the first instance is created; later calls return the existing
     * one.
     */
    public static RecordService getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordService.class) {
                if (instance == null) {
                    instance = new RecordService(context);
                }
            }
        }
        return instance;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Picks the output path. An empty path gives STORAGE_ERROR. If the folder lacks 100 MiB and
     * the storage mode is 1, the save location is reset and a new path is tried once; otherwise
     * the result is NO_SPACE. Battery is checked only after storage passes, and the field is set
     * only on SUPPORT.
     */
    private CheckResult checkStorage() {
        String savePath = VideoRecordHelper.createVideoFilePath();
        if (TextUtils.isEmpty(savePath)) {
            return CheckResult.STORAGE_ERROR;
        }
        if (!hasFreeSpace(savePath)) {
            if (!hasEnoughSpace()) {
                return CheckResult.NO_SPACE;
            }
            resetSaveLocation();
            savePath = VideoRecordHelper.createVideoFilePath();
            if (TextUtils.isEmpty(savePath)) {
                return CheckResult.STORAGE_ERROR;
            }
            if (!hasFreeSpace(savePath)) {
                return CheckResult.NO_SPACE;
            }
        }
        if (!hasBatteryEnough()) {
            return CheckResult.LOW_ELECTRICITY;
        }
        this.savePath = savePath;
        return CheckResult.SUPPORT;
    }

    private boolean hasEnoughSpace() {
        // Only storage mode 1 allows the fallback to a reset save location.
        return RecordSpace.getStorageMode() == 1;
    }

    /**
     * Sets the auto record level to 0 and broadcasts the save-location change locally before the
     * path is created again.
     */
    private void resetSaveLocation() {
        DurecConfig.getInstance(appContext).setAutoRecordLevel(0);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED"));
    }

    private void showNoSpaceDialog() {
        final NoSpaceDialog dialog = new NoSpaceDialog(appContext);
        dialog.show();
    }

    private void showLowPowerDialog() {
        int desRes = R.string.durec_low_power_record_prompt;
        new WarningDialog(appContext, desRes).show();
    }

    /**
     * The countdown view is started before the state becomes countdown; when it finishes it calls
     * onCountdownFinished.
     */
    private void startCountdown(int count) {
        countingDown = true;
        DuCountdownView countdown = new DuCountdownView(appContext);
        countdown.setListener(new DuCountdownView.CountdownListener() {
            @Override
            public void onCountdownFinished() {
                RecordService.this.onCountdownFinished();
            }
        });
        countdown.start(count);

        setState(3);
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onCountDownStart();
            }
        }
    }

    private void onCountdownFinished() {
        countingDown = false;
        // Uses a 100 ms start delay after a countdown, against 350 ms when no countdown is shown.
        startRecordImpl(100);
    }

    private void notifyBooting() {
        synchronized (recordListeners) {
            for (RecordListener listener : recordListeners) {
                listener.onRecorderBooting();
            }
        }
    }

    /**
     * Moves to the starting state and registers receivers on the calling thread, then does the
     * slow work on a new thread. That thread waits delayMs, swaps in show_touches, starts the
     * watchdog, and starts the recorder under the service lock with a refreshed projection and the
     * audio recorder from AudioPermissionHelper.
     */
    private void startRecordImpl(final int delayMs) {

        RecorderLog.logInfo("RecordService","startRecordImpl......");
        setState(4);
        notifyBooting();
        registerStateReceivers();
        new Thread("Record Service") {
            @Override
            public void run() {
                try {
                    sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The current value is saved before being overwritten, and the flag is set so the
                // reset paths know to restore it.
                savedShowTouches = SystemSettings.getSystemInt(appContext, "show_touches", 0) != 0;
                showTouchesSaved = true;
                SystemSettings.putSystemInt(appContext, "show_touches", showTouches ? 1 : 0);
                // On Meizu, Huawei and Oppo devices in mode 1, a transparent activity is launched
                // after 800 ms.
                if (mode == 1 && (DeviceInfo.isMeizu() || DeviceInfo.isHuawei() || DeviceInfo.isOppo())) {
                    TransparentActivity.launchWithDelay(appContext, null, 800);
                }
                WatchdogThread dogThread = new WatchdogThread();
                dogThread.start();
                watchdog = dogThread;

                synchronized (RecordService.this) {
                    if (recorder != null) {
                        recorder.startRecord(
                                ScreenRecordPermissionManager.refreshProjection(appContext).projection,
                                AudioPermissionHelper.getRecorder());
                        // If the screen is already off, no SCREEN_OFF broadcast will come, so the
                        // screen-off policy is applied straight away.
                        if (!ScreenStateUtil.isScreenOn(appContext)) {
                            onScreenOff();
                        }

                    } else {
                        // The recorder was released while this thread slept, so the service goes
                        // back to waiting.
                        stopAndReset();
                    }
                }
            }
        }.start();
    }

    /**
     * Adds a layer item to the recorder's encoder; it does nothing when there is no recorder.
     */
    public synchronized void pushEncodedData(LayerItem item) {
        if (recorder != null) {
            recorder.addEncodeListener(item);
        }
    }

    public synchronized void flushEncoder() {
        if (recorder != null) {
            recorder.clearEncodeListeners();
        }
    }

    /**
     * Clears old layers, then adds a WaterMark built from the output aspect ratio; for example,
     * 1080x1920 gives 1080 / 1920 = 0.5625. The size is read under the lock, and a missing
     * recorder disables the watermark.
     */
    private void applyWatermark() {
        flushEncoder();
        final Size size;
        synchronized (this) {
            if (recorder == null) {
                watermarkEnabled = false;
                return;
            }
            size = recorder.getSize();
        }
        int height = size.getHeight();
        WaterMark waterMark = new WaterMark(size.getWidth() * 1.0f / height);
        pushEncodedData(waterMark);
        watermarkEnabled = true;
    }

    /**
     * Mode 0 can always pause; any other mode needs API 24 or later.
     */
    public boolean isPauseSupported() {
        return mode == 0
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    /**
     * Creates the recorder on first use and ignores the call while it is already recording.
     * Starting is allowed only from the waiting or preparing state; otherwise the call is just
     * logged.
     */
    public synchronized void startRecord() {
        RecorderLog.logInfo("RecordService","startRecord, thread = " + Thread.currentThread());
        initRecorder();
        if (recorder.isRecording()) {
            return;
        }
        if (isState(1) || isState(2)) {
            prepareRecord();
            requestStoragePermission();
        } else {
            RecorderLog.logInfo("RecordService","startRecord state error, need state = 1, error state = " + state);
        }
    }

    /**
     * Runs the permission chain in order: storage, then microphone, then screen capture.
     */
    private void requestStoragePermission() {
        RecordService service = this;
        requestStoragePermissionAndRun(() -> {
            service.checkAudioPermission();
        });
    }

    enum CheckResult {
        NO_SDCARD,
        NO_SPACE,
        LOW_ELECTRICITY,
        STORAGE_ERROR,
        SUPPORT
    }


    /**
     * The tag is passed to the permission requester along with the storage group; the result comes
     * back through onStoragePermissionResult.
     */
    private void requestStoragePermissionAndRun(final Runnable runnable) {
        RecorderLog.logInfo("RecordService","requestStoragePermissionAndRun");
        RecordService recordService = this;
        PermissionRequester.requestPermissions(appContext, new PermissionRequester.PermissionCallback() {
            @Override
            public void onComplete(boolean allowed) {
                recordService.onStoragePermissionResult(runnable, allowed);
            }
        }, tag, Permissions.PermissionGroups.storage);
    }

    /**
     * Continues the chain only when permission is granted and the check returns SUPPORT. Any other
     * outcome shows the matching dialog or toast and returns the state to waiting directly,
     * without calling onRecordPrepareEnd.
     */
    private void onStoragePermissionResult(Runnable runnable, boolean granted) {
        if (granted) {
            CheckResult checkResult = checkStorage();
            if (checkResult == CheckResult.SUPPORT) {
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            switch (checkResult) {
                case NO_SPACE:
                    showNoSpaceDialog();
                    break;
                case LOW_ELECTRICITY:
                    showLowPowerDialog();
                    break;
                case STORAGE_ERROR:
                case NO_SDCARD:
                    ToastUtil.showLongToast(appContext, R.string.durec_floatbutton_record_file_null);
                    break;
            }
            setState(1);
        } else {
            setState(1);
        }
    }

    private void initRecorder() {
        if (recorder == null) {
            recorder = new RecordController(appContext);
            recorder.setStatusListener(this);
            recorder.setProgressListener(this);
        }
    }

    /**
     * Configuration must come first because applyWatermark reads the size that configMediaRecorder
     * set.
     */
    private void prepareAndConfigure() {
        configMediaRecorder();
        applyWatermark();


    }

    public synchronized void stopRecord() {
        RecorderLog.logInfo("RecordService","stopRecord");
        stopRecordWithReason(0);
    }

    /**
     * The reason is stored before stopping so the later onError callback reports it. The call does
     * nothing unless the recorder is recording, and the state is reset by the recorder's
     * callbacks.
     */
    private synchronized void stopRecordWithReason(int reason) {
        RecorderLog.logInfo("RecordService","stopRecord reason:" + reason);
        this.stopReason = reason;
        if (recorder != null && recorder.isRecording()) {
            RecorderLog.logInfo("RecordService","stopRecord in");
            recorder.stopRecord();
            RecorderLog.logInfo("RecordService","stopRecord out");
        }
    }

    public synchronized void pauseRecord() {
        if(recorder != null && !recorder.isPaused()) {
            recorder.pauseRecording();
        }
    }

    public synchronized void resumeRecord() {
        if(recorder != null && recorder.isPaused()) {
            recorder.resumeRecording();
        }
    }

    /**
     * Restores show_touches, stops the watchdog and ends capture with stopImmediately. It stores
     * no stop reason, changes no state itself and always returns true.
     */
    public synchronized boolean finishRecord() {
        if (showTouchesSaved) {
            showTouchesSaved = false;
            SystemSettings.putSystemInt(appContext, "show_touches", savedShowTouches ? 1 : 0);
        }
        if (watchdog != null) {
            watchdog.cancel();
        }
        onIdle();
        if (recorder != null && recorder.isRecording()) {
            recorder.stopImmediately();
        }
        return true;
    }

    public synchronized boolean isRecording() {
        return (recorder != null && recorder.isRecording());
    }

    /**
     * Returns null unless a recording is in progress.
     */
    public synchronized String getSavePath() {
        return isRecording() ? savePath : null;
    }

    /**
     * Each setting is read fresh from MediaRecordParams. mode and showTouches are cached for
     * startRecordImpl, isPauseSupported and writeMetadata, and the current configuration
     * orientation is passed to setTimeOffset, which onRotationChanged later updates.
     */
    private synchronized void configMediaRecorder() {
        if (recorder == null) {
            return;
        }
        Pair<Integer, Integer> wh = MediaRecordParams.getInstance(appContext).getResolution();
        boolean recordAudio = MediaRecordParams.getInstance(appContext).isAudioRecordEnabled();
        int bitrate = MediaRecordParams.getInstance(appContext).getVideoBitrate();
        int frameRate = MediaRecordParams.getInstance(appContext).getVideoFrameRate();


        recorder.setOutputPath(savePath);
        recorder.setBitrate(bitrate);
        recorder.setSize(wh.first, wh.second);
        recorder.setFrameRate(frameRate);
        recorder.setMuted(recordAudio);
        recorder.setCaptureMode(MediaRecordParams.getInstance(appContext).getAudioSampleRate());
        recorder.setRecordAudio(MediaRecordParams.getInstance(appContext).isSrbEnabled());
        recorder.setDropFrames(false);
        showTouches = MediaRecordParams.getInstance(appContext).isShowTouches();
        mode = MediaRecordParams.getInstance(appContext).getEncodeLevel();
        recorder.setEncoderLevel(mode);
        recorder.setFormatListener(formatListener);
        int speedPercent = MediaRecordParams.getInstance(appContext).getOrientationMode();
        recorder.setSpeedPercent(speedPercent);
        int offset = appContext.getResources().getConfiguration().orientation;
        recorder.setTimeOffset(offset);

        RecorderLog.logInfo("RecordService",
                "configMediaRecorder w:" + wh.first + " h:" + wh.second + " br:" + bitrate
                        + " vo:" + speedPercent + " fr:" + frameRate + " audioON:" + recordAudio);
    }
    /**
     * Closes floating window 2. With audio off, it goes straight to the projection request.
     * Otherwise, success continues the chain and cancel ends preparation with code 1. Failure
     * result 0 shows the mic-unavailable dialog, while results 1 and 2 show a toast and continue
     * without audio permission.
     */
    private void checkAudioPermission() {
        GlobalFloatWindowManager.dismiss(2);
        boolean recordAudio = MediaRecordParams.getInstance(appContext).isAudioRecordEnabled();
        if (recordAudio) {
            AudioPermissionHelper.requestAudioPermission(appContext, new AudioPermissionHelper.AudioPermissionListener() {
                @Override
                public void onSuccess() {
                    RecordService.this.requestProjection();
                }

                @Override
                public void onCancelled() {
                    RecordService.this.notifyPrepareEnd(1);
                }

                @Override
                public void onFailure(int result) {
                    if (result == 0) {
                        RecordService.this.showAudioDeniedDialog(appContext, view -> {
                            onDialogConfirm(view);
                        });
                    } else {
                        if (result == 2) {
                            String appName = appContext.getString(R.string.app_name);
                            ToastUtil.showLongToast(appContext.getString(R.string.durec_cannot_goto_audio_perm_activity, appName));
                        } else if (result == 1) {
                            ToastUtil.showLongToast(R.string.durec_access_record_audio_permission_fail_toast);
                        }
                        RecordService.this.requestProjection();
                    }
                }

                private void onDialogConfirm(View view) {
                    RecordService.this.requestProjection();
                }
            }, "record_audio");
        } else {
            requestProjection();
        }
    }

    /**
     * The dialog is hosted by DialogActivity; its cancel listener ends preparation with code 1.
     */
    private void showAudioDeniedDialog(Context context, final View.OnClickListener listener) {
        RecordService service = this;
        DialogActivity.show(context,
                PermissionDialogs.createMicUnavailableDialog(context, (dialog, which) -> {
                    onAudioDialogButton(listener, dialog, which);
                }, dialog -> {
                    service.onAudioDialogCancel(dialog);
                }), true,
                true, null, "无法录音提示弹窗");
    }


    /**
     * The positive button continues the chain through the listener. The negative button cancels
     * the dialog, which fires the cancel listener and so ends preparation.
     */
    private static void onAudioDialogButton(final View.OnClickListener listener, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onClick(null);
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    private void onAudioDialogCancel(DialogInterface dialog) {
        notifyPrepareEnd(1);
    }

    private void requestProjection() {
        RecordService service = this;
        ScreenRecordPermissionManager.requestPermission(appContext, new ScreenRecordPermissionManager.PermissionResultListener() {
            @Override
            public void onResult(ScreenRecordPermissionManager.ProjectionHolder projection) {
                service.onProjectionResult(projection);
            }
        });
    }

    /**
     * A null projection releases the audio recorder taken earlier and ends preparation with code
     * 2; otherwise preparation succeeds with code 0.
     */
    private void onProjectionResult(ScreenRecordPermissionManager.ProjectionHolder projection) {
        boolean success = projection.projection != null;
        if (!success) {
            AudioPermissionHelper.releaseRecorder();
        }
        notifyPrepareEnd(success ? 0 : 2);
    }



    /**
     * A positive countdown value goes to the countdown view; zero or less starts recording after
     * 350 ms.
     */
    private void startDelayed() {
        int delay = MediaRecordParams.getInstance(appContext).getCountdown();
        if (delay > 0) {
            startCountdown(delay);
        } else {
            startRecordImpl(350);
        }
    }

    /**
     * Detaches this object as status listener, stops and releases the recorder under the lock,
     * then unregisters receivers, releases the projection, sends the quit broadcast to the dialog
     * activity, resets state and clears the singleton.
     */
    private void release() {
        RecorderLog.logInfo("RecordService","release ...");
        synchronized (RecordService.this) {
            if (recorder != null) {
                recorder.setStatusListener(null);
                stopRecordWithReason(0);
                recorder.release();
                recorder = null;
            }
        }
        unregisterBatteryReceiver();
        unregisterStateReceivers();
        ScreenRecordPermissionManager.release();
        QuitBaseActivity.sendQuitIncludeBroadcast(appContext, "dialog_act");
        stopAndReset();
        instance = null;

        DurecConfig.getInstance(appContext).setIrs(false);
    }

    /**
     * Fetches and caches the default display the first time it is needed; without a display the
     * rotation is passed on as -1.
     */
    public void onConfigChanged(Configuration newConfig) {
        if (display == null) {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
        }
        Display disp = display;
        onRotationChanged(disp != null ?
                disp.getRotation() : -1, newConfig.orientation);
    }

    /**
     * Ignores -1 and unchanged rotations. Listeners receive the display rotation, while the
     * recorder receives the configuration orientation.
     */
    private void onRotationChanged(final int newRotation, final int newOrientation) {
        if (newRotation != rotation && newRotation != -1) {
            synchronized (recordListeners) {
                for (RecordListener listener : recordListeners) {
                    listener.onOrientationChanged(newRotation);
                }
            }
            rotation = newRotation;
            synchronized (RecordService.this) {
                if (recorder != null) {
                    recorder.setTimeOffset(newOrientation);
                }
            }
        }
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * -1 means no battery broadcast has been read yet, which hasBatteryEnough treats as enough.
     */
    private int batteryPercent = -1;
    /**
     * Whether the recorder was already paused when the screen went off; screen-on resumes only
     * when this is false, so an earlier pause is kept.
     */
    private boolean pausedBySystem = false;
    /**
     * Set when the phone rings and cleared on the next idle state, so the floating menu reopens
     * only after a ringing call.
     */
    private boolean ringingPending = false;

    /**
     * Battery-changed is a sticky broadcast, so registering usually delivers the current level at
     * once.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        appContext.getApplicationContext().registerReceiver(batteryReceiver, filter);
    }

    private boolean hasBatteryEnough() {
        // Enough means unknown or above 1 percent; a reading of exactly 1 percent fails the check.
        return batteryPercent == -1 || batteryPercent > 1;
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                int percent = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                onBatteryChanged(percent, scale);
            }
        }
    };


    /**
     * Converts the level to a percentage, for example level 45 on scale 50 gives 4500 / 50 = 90.
     * Invalid extras keep the previous value. While the level is low, every broadcast requests a
     * reason-7 stop on a background thread, which does nothing unless the recorder is recording.
     */
    private void onBatteryChanged(int percent, int scale) {
        if (percent >= 0 && scale > 0) {
            batteryPercent = (percent * 100) / scale;
        }
        if (!hasBatteryEnough()) {
            ThreadHelper.execute(() -> {
                RecordService.this.stopOnLowBattery();
            });
        }
    }

    private void stopOnLowBattery() {
        stopRecordWithReason(7);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored here.
     */
    private void unregisterBatteryReceiver() {
        try {
            appContext.getApplicationContext().unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The receiver is built once and reused each time recording starts.
     */
    private void initStateReceiver() {
        RecordService service = this;
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                        service.onScreenOff();
                    } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                        service.onScreenOn();
                    } else if (TextUtils.equals(action, TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        onPhoneState(context, stateStr);
                    }
                }
            };
        }
    }

    /**
     * Acts only when the Cprg setting is on and pausing is supported. Ringing pauses the recording
     * off the main thread. The following idle state opens floating window 2 with its menu open but
     * does not resume recording.
     */
    private void onPhoneState(Context mcontext,String state) {
        Context context = mcontext.getApplicationContext();
        if (MediaRecordParams.getInstance(context).isCprgEnabled() && isPauseSupported()) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                ringingPending = true;
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        pauseRecord();
                    }
                });
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                if (ringingPending) {
                    ringingPending = false;
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("open_menu", true);
                    GlobalFloatWindowManager.show(context, 2,
                            bundle);
                }
            }
        }
    }

    private void registerStateReceivers() {
        initStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver is registered with priority 1000.
        filter.setPriority(1000);
        appContext.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    private void unregisterStateReceivers() {
        if (stateReceiver != null) {
            try {
                appContext.getApplicationContext().unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void onScreenOff() {
        ThreadHelper.execute(() -> {
            handleScreenOff();
        });
    }

    /**
     * Skips a recorder that is already paused. With the Prwso setting on, the recording is paused
     * if pausing is supported and otherwise keeps going; with the setting off, it stops with
     * reason 5.
     */
    private void handleScreenOff() {
        synchronized (RecordService.this) {
            if (recorder != null) {
                pausedBySystem = recorder.isPaused();
                if (!pausedBySystem) {
                    boolean autoPause = MediaRecordParams.getInstance(appContext).isPrwsoEnabled();
                    if (autoPause) {
                        if (isPauseSupported()) {
                            pauseRecord();
                        }
                    } else {
                        stopRecordWithReason(5);
                    }
                }
            }
        }
    }

    private void onScreenOn() {
        ThreadHelper.execute(() -> {
            resumeIfNotPaused();
        });
    }

    /**
     * Resumes only if the recorder was not already paused when the screen went off.
     */
    private void resumeIfNotPaused() {
        if(!pausedBySystem) {
            resumeRecord();
        }
    }

    /**
     * Every 5 seconds it checks the folder of savePath. When free space drops below the limit, it
     * stops recording with reason 2 and ends its loop. After cancel, the loop exits once the
     * current sleep ends.
     */
    class WatchdogThread extends Thread {
        private boolean stopped;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (!stopped) {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException ignored) {
                }
                if (!hasFreeSpace(RecordService.this.savePath)) {
                    stopped = true;
                    RecordService.this.stopRecordWithReason(2);
                }
            }
        }

        public void cancel() {
            stopped = true;
        }
    }

    /**
     * Checks the file's parent directory; no parent counts as no space. The limit is 100 * 1024 *
     * 1024 = 104,857,600 bytes.
     */
    private boolean hasFreeSpace(String path) {
        File file = new File(path);
        String savePath = file.getParent();
        if (savePath == null) {
            return false;
        }

        final long MIN_SPACE = 100 * 1024 * 1024;
        long freeSpace = StoragePaths.getUsableSpace(new File(savePath));
        return freeSpace >= MIN_SPACE;
    }

    private void onIdle() {
    }

    /**
     * dispatchToggle posts show or dismiss to the main thread, so it can be called from recorder
     * and worker threads.
     */
    private class FloatingWindowHelper extends BaseFloatingWindow {

        void dispatchToggle(boolean show) {
            FloatingWindowHelper helper = this;
            ThreadHelper.runOnMain(() -> {
                helper.toggle(show);
            });
        }

        private void toggle(boolean show) {
            if (show) {
                show();
            } else {
                dismiss();
            }
        }

        protected FloatingWindowHelper() {
            super(null);
        }
    }

    /**
     * Last display rotation sent to listeners; it starts at 0 and is updated by onRotationChanged.
     */
    private int rotation;
    private Display display;



}
