/*
 * Writes a merged video for a MergeUnit by handing its converted config to a VideoStitcher and
 * relaying the stitcher's callbacks to one DuMergeListener. start() picks a timestamped output
 * path, reports onMergeStart, creates the stitcher once and launches it. The inner StitchListener
 * turns stitcher events into listener calls. On success, the output gets a creation-time record
 * and metadata from the unit's target video before onMergeStop fires. An out-of-space error on
 * storage mode 1 switches the save setting and reruns start() once per instance, and the listener
 * never hears of that first error.
 */
package com.zensavan.videoandsetting.videos.merge;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.R;
import com.zensavan.config.DurecConfig;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.media.VideoFileInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeDataConverter;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.VideoStitcher;
import com.pelvalix.recorder.media.util.ExceptionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LpMerger {

    private Context mContext;
    private MergeUnit mMergeUnit;
    private VideoStitcher mVideoStitcher;
    private DuMergeListener mMergeListener;
    private long mMergeStartTime;
    /**
     * Allows a single out-of-space retry for the life of this instance; handleError clears it
     * before retrying.
     */
    private boolean needRetryWhenNoSpace = true;

    public String mFrom = "merge_video_image";

    public void setFrom(String from) {
        mFrom = from;
    }

    public LpMerger(MergeUnit mergeUnit, Context context) {
        mMergeUnit = mergeUnit;
        mContext = context;
    }

    /**
     * Returns null when the video edit folder is unavailable; otherwise the name is the current
     * time to the second, as <folder>/Ad_<stamp>.mp4 when the unit carries ads and
     * <folder>/<stamp>_edited.mp4 otherwise.
     */
    private String getCutVideoPath() {
        String targetDir = RecordSpace.VideoEditSpace.getVideoEditPath();
        if (targetDir == null) {
            return null;
        }
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        StringBuilder sb = new StringBuilder(targetDir);
        if (MergeDataConverter.haveAds(mMergeUnit)) {
            sb.append(File.separator).append("Ad_").append(date).append(".mp4");
        } else {
            sb.append(File.separator).append(date).append("_edited.mp4");
        }
        return sb.toString();
    }

    /**
     * Also called from handleError for the out-of-space retry, so the path is recomputed and
     * onMergeStart fires a second time.
     */
    public void start() {

        final String desPath = getCutVideoPath();
        // The error goes through the stitch listener so it reaches handleError and then
        // onMergeError; after cancel() that field is null and nothing is reported.
        if (desPath == null) {
            ToastUtil.showLongToast(R.string.durec_cut_video_no_space);
            if (mOnStitchListener != null) {
                mOnStitchListener.onStitchError(new FileNotFoundException("desPath not found"));
            }
            return;
        }
        if (mMergeListener != null) {
            mMergeListener.onMergeStart();
        }
        mMergeStartTime = System.currentTimeMillis();
        // Built and given the listener only once, so a retry reuses both.
        if (mVideoStitcher == null) {
            mVideoStitcher = new VideoStitcher();
            mVideoStitcher.setListener(mOnStitchListener);
        }
        int ret = mVideoStitcher.startWithConfig(desPath, MergeDataConverter.convert(mMergeUnit));
        // A return of 1 from startWithConfig is reported as a missing file through the same error
        // path.
        if (ret == 1) {
            if (mOnStitchListener != null) {
                mOnStitchListener.onStitchError(new FileNotFoundException("File not found"));
            }
        }
    }

    /**
     * Nulling the field only stops start() from reporting its own errors; the stitcher keeps the
     * listener reference it was handed at creation.
     */
    public void cancel() {
        if (mVideoStitcher != null) {
            mVideoStitcher.cancel();
        }
        mOnStitchListener = null;
    }

    /**
     * The progress field records the last reported value and is reset to 0 after every start,
     * stop, cancel and error.
     */
    private VideoStitcher.StitchListener mOnStitchListener = new VideoStitcher.StitchListener() {

        private int progress = 0;

        @Override
        public void onStitchStart() {
            if (mMergeListener != null) {
                mMergeListener.onUpdateProgress(0);
            }
            progress = 0;
        }

        // Reports 100, then writes the creation-time record and copies the target item's info
        // before onMergeStop, so the listener receives a file that already carries its metadata;
        // the ads flag passed on is the unit's watermark setting.
        @Override
        public void onStitchStop(String outputPath, long fileSize) {
            if (mMergeListener != null) {
                mMergeListener.onUpdateProgress(100);
            }
            attachInfoToVideo(outputPath);
            infoCopy(mContext, mMergeUnit.getTargetItem(), outputPath);

            boolean advOn = mMergeUnit.shouldDisplayWatermark();

            if (mMergeListener != null) {
                mMergeListener.onMergeStop(outputPath, advOn);
            }
            progress = 0;
        }


        @Override
        public void onStitchCancel() {
            if (mMergeListener != null) {
                mMergeListener.onMergeCancel();
            }
            progress = 0;
        }

        @Override
        public void onStitchError(Exception e) {
            // handleError returns false only after starting a retry, so that error is not passed
            // on.
            if (handleError(e)) {
                if (mMergeListener != null) {
                    mMergeListener.onMergeError(e);
                }
            }
            progress = 0;
        }

        @Override
        public void onStitchProgressUpdate(int progress) {
            if (mMergeListener != null) {
                mMergeListener.onUpdateProgress(progress);
            }
            this.progress = progress;
        }
    };

    /**
     * Shows a toast for the exception type and returns whether the caller should report it; with
     * no context, nothing is shown and true is returned. Out-of-space retries only while the flag
     * is set and storage mode is 1: it sets the auto record level to 0, broadcasts the
     * save-location change and reruns start(). A second out-of-space error gets the no-space
     * toast.
     */
    private boolean handleError(Exception e) {
        if (mContext == null) {
            return true;
        }
        if (e instanceof ExceptionUtil.UnsupportedFileException) {
            ToastUtil.showLongToast(mContext, R.string.durec_merge_video_fail_by_not_available);
        } else if (e instanceof ExceptionUtil.OutOfSpaceException) {
            if (needRetryWhenNoSpace && RecordSpace.getStorageMode() == 1) {
                // switch the save location and retry once
                DurecConfig.getInstance(mContext).setAutoRecordLevel(0);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.pelvalix.recorder.action.SAVE_LOCATION_CHANGED"));
                needRetryWhenNoSpace = false;
                start();
                return false;
            } else {
                ToastUtil.showLongToast(R.string.durec_cut_video_no_space);
            }
        } else if (e instanceof ExceptionUtil.FileTooLargeException) {
            ToastUtil.showLongToast(mContext, R.string.durec_cut_video_max_file_size_tip);
        } else if (e instanceof FileNotFoundException) {
            ToastUtil.showLongToast(mContext, R.string.durec_video_not_found);
        } else {
            ToastUtil.showLongToast(mContext, R.string.durec_common_video_fail);
        }
        return true;
    }

    /**
     * Stores the output's last-modified time as its creation time; a save failure is only printed
     * and the merge still counts as finished.
     */
    private void attachInfoToVideo(String path) {
        File targetFile = new File(path);
        VideoFileInfo fileInfo = new VideoFileInfo();
        fileInfo.setCreateTime(targetFile.lastModified());
        try {
            VideoFileInfo.saveToFile(targetFile, fileInfo, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the target item is a video with a non-empty path and a context exists. It
     * strips the class, package and app name entries from the source's attached info, then copies
     * its first and last app entries to the output.
     */
    private static void infoCopy(Context context, MergeItem targetItem, String targetPath) {
        String sourcePath = null;
        if (targetItem != null && targetItem.isVideo()) {
            sourcePath = targetItem.getPath();
        }
        if (TextUtils.isEmpty(sourcePath)) {
            return;
        }
        if (context == null) {
            return;
        }
        VideoFileInfo.copyInfo(sourcePath, targetPath);
        FileAttachInfoManager.getInstance(context).removeInfo(sourcePath, "attach_classname_");
        FileAttachInfoManager.getInstance(context).removeInfo(sourcePath, "attach_pkgname_");
        FileAttachInfoManager.getInstance(context).removeInfo(sourcePath, "attach_appname_");
        FileAttachInfoManager.getInstance(context).copyInfo(sourcePath, targetPath, "attach_app_first");
        FileAttachInfoManager.getInstance(context).copyInfo(sourcePath, targetPath, "attach_app_last");
    }

    /**
     * Progress goes from 0 at stitch start to 100 just before onMergeStop.
     */
    public interface DuMergeListener {
        void onMergeStart();

        void onMergeStop(String outputPath, boolean ads);

        void onMergeCancel();

        void onUpdateProgress(int progress);

        void onMergeError(Exception e);
    }

    public void setOnMergeListener(DuMergeListener mergeListener) {
        mMergeListener = mergeListener;
    }
}
