/*
 * Reverses a video clip into a new file on a worker thread while a non-cancelable dialog shows the
 * percentage, then reports the outcome through IVideoReverseCallback. A static map shared by every
 * instance links original paths to reversed ones, so a clip reversed before, or a reversed clip
 * reversed again, resolves to an existing file without new work. Each outcome (complete, cancel,
 * error) is posted to the main thread, calls the callback if one is set, and dismisses the dialog.
 * On completion the same MergeItem is rewritten with the new path, a fresh unique id and no audio,
 * and its end times are clamped when a positive duration is known.
 */
package com.zensavan.videoandsetting.videos.merge.functions.reverse;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.CustomDialog;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.pelvalix.recorder.media.reverse.VideoReverser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReverseToolsView {
    private static final String TAG ="ReverseToolsView";

    public interface IVideoReverseCallback {
        void onComplete(MergeItem mergeItem);
        void onCancel();
        void onError();
    }

    /**
     * Created anew for each reversal in startReverseImpl and null before that, which the cancel
     * button checks.
     */
    private VideoReverser mReverser;

    private MergeItem mMergeItem;
    private CustomDialog mDialog;
    private ProgressBar mProgressBar;
    private TextView mProgressTV;

    private IVideoReverseCallback mCallback;
    private Context mContext;

    // original path -> reversed path
    private static final Map<String, String> sReverseVideoList = new HashMap<String, String>();

    /**
     * Added to the base name of each output file; startReverse treats a name containing it as
     * reversed output and looks for its original among the map's values.
     */
    private static final String REVERSE_SUFFIX = "_reverse";

    public ReverseToolsView(Context context) {
        this.mContext = context;
        mDialog = new CustomDialog(context);
        mDialog.showTitle(false);
        mDialog.showCloseButton(false);
        // Back presses cannot close the dialog, so it closes only through the Cancel button or one
        // of the notify methods, each of which dismisses it.
        mDialog.setCancelable(false);
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_video_edit_reverse_dialog, null);

        initView(contentView);
        mDialog.setView(contentView);
        // The listener is detached before cancel() so the cancellation is reported from here
        // rather than also through onCancelled.
        mDialog.setPositiveButton(R.string.durec_common_cancel, (dialog, which) ->
        {
            if (mReverser != null) {
                mReverser.setReverseListener((VideoReverser.ReverseListener) null);
                mReverser.cancel();
            }

            notifyCancel();
        });
    }

    public void build(MergeItem mergeItem) {
    }

    private void initView(View contentView) {
        mProgressTV = contentView.findViewById(R.id.video_reverse_progress_text);
        mProgressBar = contentView.findViewById(R.id.video_reverse_progress);
    }

    public void setCallback(IVideoReverseCallback callback) {
        this.mCallback = callback;
    }

    private void startReverse() {
        // getFileName yields an empty name for a missing file or a name without a dot, which is
        // reported as an error before any work starts.
        String fileName = getFileName(mMergeItem.path);
        if (TextUtils.isEmpty(fileName)) {
            notifyError();
            return;
        }
        RecorderLog.logInfo(TAG, "mMergeItem.path:"+mMergeItem.path);
        RecorderLog.logInfo(TAG, "fileName:"+fileName);
        String checkPath = "";
        // Example: once clip.mp4 has been reversed to clip_reverse.recorder, reversing that output
        // finds the entry whose value matches and returns the original clip.mp4 path.
        if (fileName.contains(REVERSE_SUFFIX)) {
            // already a reversed file: look up its original
            for (Map.Entry<String, String> entrySet : sReverseVideoList.entrySet()) {
                if (TextUtils.equals(mMergeItem.path, entrySet.getValue())) {
                    checkPath = entrySet.getKey();
                    break;
                }
            }
        } else {
            checkPath = sReverseVideoList.get(mMergeItem.path);
        }
        RecorderLog.logInfo(TAG, "checkPath:"+checkPath);
        // A cached hit completes at once with duration -1, so notifyComplete skips the duration
        // update and end-time clamping.
        if (!TextUtils.isEmpty(checkPath)) {
            notifyComplete(checkPath, -1);
            return;
        }

        // Example: input /x/clip.mp4 gives the ReverseSpace path followed by
        // /clip_reverse.recorder.
        String savePath = RecordSpace.ReverseSpace.getPath() + File.separator + fileName + REVERSE_SUFFIX + ".recorder";
        RecorderLog.logInfo(TAG, "savePath:"+savePath);
        startReverseImpl(savePath);
    }

    private void startReverseImpl(String savePath) {
        mReverser = new VideoReverser();
        // Setup and start run on a worker, so a failure in setInputPath or prepare goes through
        // notifyError, which moves back to the main thread.
        ThreadHelper.execute(() -> {
            mReverser.setOutputPath(savePath);
            if (!mReverser.setInputPath(mMergeItem.path)) {
                notifyError();
                return;
            }
            if (!mReverser.prepare()) {
                notifyError();
                return;
            }
            mReverser.setReverseListener(new VideoReverser.ReverseListener() {
                @Override
                public void onFinish(String path, long l) {
                    // The duration is read from the written file after a 100 ms delay; the
                    // listener's own long argument is not used.
                    ThreadHelper.postDelayed(() -> {
                        long duration = FileUtils.getVideoDuration(path);
                        notifyComplete(path, duration);
                    }, 100);
                }

                @Override
                public void onCancelled() {
                    notifyCancel();
                }

                @Override
                public void onError(String s) {
                    notifyError();
                }
            });
            // The value goes straight into the bar and into text such as "42%", posted to the main
            // thread because the callback comes from the worker.
            mReverser.setProgressListener(i -> ThreadHelper.runOnMain(() -> {
                if (null != mProgressBar) {
                    mProgressBar.setProgress(i);
                }
                if (null != mProgressTV) {
                    mProgressTV.setText((i) + "%");
                }
            }));
            mReverser.start();
        });

    }

    /**
     * The map entry is written before setPath, so its key is still the original path, and it is
     * stored even when no callback is set; the duration is set before adjustDurationChanged
     * because that method reads it back.
     */
    final void notifyComplete(String savePath, long duration) {
        ThreadHelper.runOnMain(() -> {
            sReverseVideoList.put(mMergeItem.path, savePath);
            if (mCallback != null) {
                if (duration > 0) {
                    mMergeItem.setDuration(duration);
                    adjustDurationChanged();
                }
                mMergeItem.setUniqueId(MergeUnit.generateMergeItemUniqueId());
                mMergeItem.setPath(savePath);
                mMergeItem.setHasAudio(false);
                mCallback.onComplete(mMergeItem);
            }
            mDialog.dismiss();
        });
    }

    /**
     * Only end times are clamped, never start times: with a new duration of 10000, a trim end of
     * 12000 becomes 10000 and an end of 8000 stays.
     */
    private void adjustDurationChanged() {
        long newDuration = mMergeItem.getDuration();
        mMergeItem.trimInfo.endTime = Math.min(mMergeItem.trimInfo.endTime, newDuration);

        List<SpeedSnippetInfo> speedSnippetInfoList = mMergeItem.speedInfos;
        if (!speedSnippetInfoList.isEmpty()) {
            for (SpeedSnippetInfo speedSnippetInfo : speedSnippetInfoList) {
                speedSnippetInfo.endTime = Math.min(speedSnippetInfo.endTime, newDuration);
            }
        }

        List<MosaicSnippetInfo> mosaicSnippetInfoList = mMergeItem.getMosaicInfoList();
        if (!mosaicSnippetInfoList.isEmpty()) {
            for (MosaicSnippetInfo mosaicSnippetInfo : mosaicSnippetInfoList) {
                mosaicSnippetInfo.endTime = Math.min(mosaicSnippetInfo.endTime, newDuration);
            }
        }
    }

    final void notifyCancel() {
        ThreadHelper.runOnMain(() -> {
            if (mCallback != null) {
                mCallback.onCancel();
            }
            mDialog.dismiss();
        });
    }

    final void notifyError() {
        ThreadHelper.runOnMain(() -> {
            if (mCallback != null) {
                mCallback.onError();
            }
            mDialog.dismiss();
        });
    }

    /**
     * lastIndexOf keeps inner dots, so "clip.final.mp4" gives "clip.final", while ".nomedia" gives
     * an empty name and so an error.
     */
    private String getFileName(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }

        String name = file.getName();
        int beginIndex = name.lastIndexOf(".");
        if (beginIndex < 0 || beginIndex > name.length()) {
            return "";
        }
        return name.substring(0, beginIndex);
    }

    /**
     * Deletes every file listed in reverse storage and empties the static map, so no later lookup
     * returns a deleted path.
     */
    public static void clearVideo() {
        List<String> reverseList = RecordSpace.ReverseSpace.getPaths();
        if (!reverseList.isEmpty()) {
            for (String s : reverseList) {
                FileUtils.deleteFile(new File(s), false);
            }
        }
        sReverseVideoList.clear();
    }
}
