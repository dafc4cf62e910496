/*
 * Acquires microphone access and, on success, leaves an opened recorder in a shared static field
 * that callers read through getRecorder. Each public request hands the check to
 * ThreadHelper.execute. If permission is already held, a recorder is opened straight away.
 * Otherwise Android M and later go through the runtime permission request, and older versions show
 * a settings prompt dialog that retries the recorder. Every outcome reaches the listener through
 * ThreadHelper.runOnMain as onSuccess, onCancelled or onFailure with a code, and the recorder
 * stays open until releaseRecorder, which each new check also calls first.
 */
package com.zensavan.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.zensavan.QuitBaseActivity;
import com.zensavan.andpermission.Permissions;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.CustomDialog;
import com.pelvalix.recorder.media.util.AudioRecordFactory;
import com.pelvalix.recorder.media.util.AudioRecordWrapper;

public class AudioPermissionHelper {
    /**
     * One recorder shared by all requests; a new request releases the one an earlier caller
     * obtained before storing its own.
     */
    private static AudioRecordWrapper recorder;

    /**
     * A null audio source list makes createRecorder use the configured sample rate instead of an
     * explicit source list.
     */
    public static void requestAudioPermission(Context context, AudioPermissionListener listener, String purpose) {
        requestAudioPermission(null, context, listener, purpose);
    }

    public static void requestAudioPermission(int[] audioSource, Context context, AudioPermissionListener listener, String purpose) {
        requestAudioPermissionDialog(audioSource, context, listener, purpose);
    }

    private static void requestAudioPermissionDialog(final int[] audioSource, final Context context, final AudioPermissionListener listener, final String purpose) {
        ThreadHelper.execute(() -> checkAudioPermission(context, audioSource, listener, purpose));
    }

    private static void checkAudioPermission(Context context, int[] audioSource, AudioPermissionListener listener, String purpose) {
        // Releasing first clears any previous handle, so the shared field only ever holds the
        // recorder from this attempt.
        releaseRecorder();

        if (com.zensavan.andpermission.AndPermission.hasPermission(context, "android.permission.RECORD_AUDIO")) {
            recorder = createRecorder(audioSource);
            if (recorder != null) {
                notifySuccess(listener);
            } else {
                // Code 0 means the permission is held but no recorder could be opened.
                notifyFailure(listener, 0);
            }
        } else {
            // Runtime permissions exist only from Android M, so only there can the system request
            // be shown; older versions get the in-app prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestAudioPermissionAfterM(audioSource, context, listener, purpose);
            } else {
                showMicPermissionPrompt(audioSource, context, listener);
            }
        }
    }

    private static void showMicPermissionPrompt(final int[] audioSource, final Context context, final AudioPermissionListener listener) {
        ThreadHelper.execute(() -> showMicPermissionDialog(audioSource, context, listener));
    }

    private static void showMicPermissionDialog(final int[] audioSource, final Context context, final AudioPermissionListener listener) {
        DialogActivity.DialogRunner runnable = dlg ->
                onDialogAccepted(audioSource, context, listener, dlg);

        DialogActivity.show(
                context,
                createPermissionDialog(context, listener),
                false,
                true,
                runnable,
                "无录音权限提示对话框");
    }

    /**
     * Retry run by the prompt dialog's runner. It waits the checker's configured delay, skipped
     * when zero or negative, and then opens the recorder again. On success it sends the quit
     * broadcast tagged "dialog_act" before reporting; on failure it shows the same dialog again on
     * the main thread.
     */
    private static void onDialogAccepted(int[] audioSource, Context context, AudioPermissionListener listener, CustomDialog dlg) {
        long timeout = AppPermissionChecker.getInstance().getPermissionCheckDelay();
        if (timeout > 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // An interrupted wait is only logged; the retry still runs at once.
                e.printStackTrace();
            }
        }
        recorder = createRecorder(audioSource);
        if (recorder != null) {
            QuitBaseActivity.sendQuitIncludeBroadcast(context, "dialog_act");
            notifySuccess(listener);
        } else {
            ThreadHelper.runOnMain(dlg::show);
        }
    }

    private static void requestAudioPermissionAfterM(int[] audioSource, Context context, AudioPermissionListener listener, String purpose) {
        // support Android M
        ThreadHelper.execute(() -> handleAudioPermissionRequest(audioSource, listener, context, purpose));
    }

    private static void handleAudioPermissionRequest(int[] audioSource, AudioPermissionListener listener, Context context, String purpose) {
        // A recorder open is tried first, and only when it fails is the system request shown, with
        // purpose passed along.
        recorder = createRecorder(audioSource);
        boolean ok = recorder != null;
        if (ok) {
            notifySuccess(listener);
        } else {
            PermissionRequester.requestPermissionsWithRemind(
                    context,
                    isSystemPermGranted -> onPermissionResult(audioSource, listener, isSystemPermGranted),
                    purpose, false, Permissions.PermissionGroups.microphone);
        }
    }

    private static void onPermissionResult(int[] audioSource, AudioPermissionListener listener, boolean isSystemPermGranted) {
        if (isSystemPermGranted) {
            ThreadHelper.execute(() -> startRecorderOrFail(audioSource, listener));
        } else {
            // Code 3 means the system permission request was not granted.
            notifyFailure(listener, 3);
        }
    }

    private static void startRecorderOrFail(int[] audioSource, final AudioPermissionListener listener) {
        recorder = createRecorder(audioSource);
        boolean ok = recorder != null;

        if (ok) {
            notifySuccess(listener);
        } else {
            notifyFailure(listener, 0);
        }
    }

    private static CustomDialog.Builder createPermissionDialog(Context context, AudioPermissionListener listener) {
        // Both buttons share onDialogButtonClicked, which switches on which; cancelling reports
        // through onDialogCancelled.
        return PermissionDialogs.createTurnOnDialog(context, (di, which) -> onDialogButtonClicked(context, listener, di, which), di -> onDialogCancelled(listener, di));
    }

    private static void onDialogButtonClicked(Context context, AudioPermissionListener listener, DialogInterface di, int which) {
        switch (which) {
            // OK button
            case DialogInterface.BUTTON_POSITIVE:
                di.dismiss();
                // A successful jump to settings ends the request with onCancelled; if settings
                // cannot be opened, the listener gets code 2.
                if (AppPermissionChecker.getInstance().openPermissionSettings(context)) {
                    notifyCancelled(listener);
                } else {
                    notifyFailure(listener, 2);
                }
                break;
            // Cancel button
            case DialogInterface.BUTTON_NEGATIVE:
                // cancel() rather than dismiss() fires the OnCancelListener set in
                // createPermissionDialog, which reports code 1.
                di.cancel();
                break;
            default:
                // do nothing
        }
    }

    private static void onDialogCancelled(AudioPermissionListener listener, DialogInterface di) {
        // Code 1 means the prompt dialog was cancelled, by its Cancel button or otherwise.
        notifyFailure(listener, 1);
    }

    /**
     * Does nothing when no recorder is held; otherwise it releases the recorder and clears the
     * field, so getRecorder returns null.
     */
    public static void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * With no sources given, the recorder opens at the sample rate from MediaRecordParams;
     * otherwise it tries the given sources with both values 1 and 2, always with 2048 and true.
     * Every caller treats a null result as failure.
     */
    private static AudioRecordWrapper createRecorder(int[] audioSources) {
        if (audioSources == null || audioSources.length <= 0) {
            return AudioRecordFactory.createAvailableAudioRecord(MediaRecordParams.getInstance(AppContextHolder.getContext())
                    .getAudioSampleRate(), 1, 2048, true);
        }
        return AudioRecordFactory.createAvailableAudioRecord(audioSources, new int[]{1, 2}, 2048, true);
    }

    public static AudioRecordWrapper getRecorder() {
        return recorder;
    }

    /**
     * Listener callbacks all go through ThreadHelper.runOnMain, whatever thread ran the check; a
     * null listener is skipped.
     */
    private static void notifySuccess(final AudioPermissionListener listener) {
        if (listener != null) {
            ThreadHelper.runOnMain(listener::onSuccess);
        }
    }

    private static void notifyFailure(final AudioPermissionListener listener, final int errorCode) {
        if (listener != null) {
            ThreadHelper.runOnMain(() -> invokeFailure(listener, errorCode));
        }
    }

    private static void invokeFailure(final AudioPermissionListener listener, final int errorCode) {
        listener.onFailure(errorCode);
    }

    private static void notifyCancelled(final AudioPermissionListener listener) {
        if (listener != null) {
            ThreadHelper.runOnMain(listener::onCancelled);
        }
    }

    /**
     * onFailure codes: 0 means the recorder could not be opened, 1 the prompt was cancelled, 2
     * settings could not be opened, 3 the system request was refused.
     */
    public interface AudioPermissionListener {
        void onSuccess();

        void onFailure(int errorCode);

        void onCancelled();
    }
}
