/*
 * Repairs a broken MP4 recording on a background thread and reports start, progress, stop, error
 * and cancel to one OnRepairListener. Callers set the source and destination paths, and optionally
 * the orientation and listener, before calling start. Start first tries a plain copy when the
 * source already yields track formats. Otherwise it derives video size, frame rate and audio
 * format, hands them to MediaRepairer, and relays that repairer's callbacks through the
 * Mp4Repairer.RepairListener methods. Video parameters come, in order, from the source path, from
 * the name kept in the file's VideoFileInfo, and finally from stored frame sizes or the current
 * recording settings. mIsRepairing is shared between the caller thread and the worker and lets
 * cancel stop copying and audio probing.
 */
package com.zensavan.videoandsetting.videos.repair;

import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.zensavan.media.MediaRecordParams;
import com.zensavan.media.VideoFileInfo;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.j.storage.RecordSpace;
import com.pelvalix.recorder.media.MediaRepairer;
import com.pelvalix.recorder.media.params.VideoParamsReader;
import com.pelvalix.recorder.media.mp4repair.Mp4Repairer;
import com.pelvalix.recorder.media.mp4repair.util.RepairException;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoRepairer implements Mp4Repairer.RepairListener {
    private static final String TAG = "vidrep";
    /**
     * Filled in by prepareParams on the worker thread and then handed to mRepairer; the same
     * instance is reused by every start of this object.
     */
    private final MediaRepairer.RepairParams mRepairParams;
    private MediaRepairer mRepairer;
    private OnRepairListener mUserListener;
    private Orientation mOrientation;
    /**
     * Volatile because start and cancel run on the caller's thread while the worker reads it in
     * copyFile and the audio probe loops. It is set in start and cleared by cancel, notifyStop and
     * notifyError.
     */
    private volatile boolean mIsRepairing = false;
    private String mBrokenVideoPath;
    /**
     * Starts at -1 so the first notifyProgress(0) from start reaches the listener.
     */
    private int mLastProgress = -1;
    /**
     * Read from the broken file by prepareAttachInfo, then updated by prepareParams with sizes and
     * frame rate. It is written into the result file on stop, or back into the broken file on
     * error.
     */
    private VideoFileInfo mAttachInfo;
    private String mDestPath;

    /**
     * Registers this object as the MediaRepairer's listener, so that repairer's callbacks reach
     * notifyProgress, notifyStop, notifyError and notifyCancel.
     */
    public VideoRepairer(Context context) {
        mRepairParams = new MediaRepairer.RepairParams();
        mOrientation = Orientation.NONE;
        mRepairer = new MediaRepairer(context);
        mRepairer.setRepairListener(this);
    }

    /**
     * Read only by prepareVideoParamsFromCurSetting, that is, when neither a path nor a stored
     * frame size supplies the size.
     */
    public void setVideoOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setListener(OnRepairListener listener) {
        mUserListener = listener;
    }

    /**
     * The path is also forwarded to MediaRepairer right away. start reads mBrokenVideoPath, so
     * this must be called before start.
     */
    public void setBrokenVideoPath(String path) {
        mBrokenVideoPath = path;
        mRepairer.setSourcePath(mBrokenVideoPath);
    }

    /**
     * The destination serves both the plain copy in tryToRepairSimply and MediaRepairer, so it
     * must be set before start.
     */
    public void setDestPath(String destPath) {
        mDestPath = destPath;
        mRepairer.setDestPath(mDestPath);
    }

    /**
     * Returns at once while a repair is running. An empty or missing source throws
     * IllegalArgumentException on the caller's thread. Otherwise onStart and onProgress(0) fire
     * synchronously before the worker begins. With force true, the plain-copy attempt is skipped.
     */
    public void start(final boolean force) {
        if (mIsRepairing) return;
        final String sourcePath = mBrokenVideoPath;
        if (TextUtils.isEmpty(sourcePath) || !(new File(sourcePath).exists())) {
            throw new IllegalArgumentException("The broken video <"
                    + sourcePath + "> is not exists");
        }
        // Set before the thread starts, because copyFile and the audio probe stop as soon as it
        // turns false.
        mIsRepairing = true;
        notifyStart();
        notifyProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With filtering on, only recordings of the same kind as the broken file are
                // handed to the repairer, sorted newest first.
                List<File> videoList = getRecordedVideos(sourcePath, true);
                mRepairer.setRecordedVideos(videoList);
                // Must run before prepareParams, which reads mAttachInfo without a null check.
                prepareAttachInfo(sourcePath);
                MediaFormat[] trackFormats = CodecUtil.getTrackFormats(sourcePath);
                // A successful copy ends the job here. If no track formats are found or the copy
                // fails, the full repair runs. RepairException and IllegalArgumentException become
                // onError; other exceptions are not caught on this thread.
                if (force || !tryToRepairSimply(trackFormats)) {
                    try {
                        prepareParams(sourcePath, trackFormats, mAttachInfo);
                        mRepairer.setRepairParams(mRepairParams);
                        mRepairer.start();
                    } catch (RepairException | IllegalArgumentException e) {
                        notifyError(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Besides cancelling the underlying repairer, clearing the flag ends a running copy loop or
     * audio probe on the worker thread.
     */
    public void cancel() {
        mRepairer.cancel();
        mIsRepairing = false;
    }

    /***************************************拷贝原文件作为修复后的视频**********************************/
    private boolean tryToRepairSimply(MediaFormat[] trackFormats) {
        // Index 0 of the track formats is read as audio and index 1 as video. The source counts as
        // playable when CodecUtil returns an array with either entry non-null, and it is then
        // copied whole to mDestPath.
        if (trackFormats == null) {
            return false;
        }
        MediaFormat audioFormat = trackFormats[0];
        MediaFormat videoFormat = trackFormats[1];
        // Short-circuiting means copyFile runs only when at least one format is present.
        if ((videoFormat == null && audioFormat == null) || !copyFile(mBrokenVideoPath, mDestPath)) {
            return false;
        }
        RecorderLog.logInfo(TAG, "The broken video <"
                + mBrokenVideoPath + "> is a playable mp4.");
        // copyFile stops early once mIsRepairing turns false. That partial copy is reported as
        // cancelled and deleted rather than returned as a result.
        if (mIsRepairing) {
            notifyStop(mDestPath);
        } else {
            notifyCancel();
            FileUtils.deleteFile(new File(mDestPath));
        }
        return true;
    }

    /*******************************获取录屏影片相关附加属性属性*********************************/
    private void prepareAttachInfo(String brokenVideo) {
        // A read failure is ignored, and a missing record is replaced by an empty VideoFileInfo,
        // so mAttachInfo is never null after this method.
        try {
            mAttachInfo = VideoFileInfo.fromFile(new File(brokenVideo));
        } catch (IOException ignored) {

        }
        if (mAttachInfo == null) {
            mAttachInfo = new VideoFileInfo();
        }
        // With no recorded name, the broken file's own name is stored, giving prepareParams a
        // second string to parse.
        if (TextUtils.isEmpty(mAttachInfo.getObfuscatedName())) {
            mAttachInfo.setObfuscatedName((new File(brokenVideo)).getName());
        }
    }

    /**********************************参数优先级判断**********************************************
     * 1.通过文件路径解析;
     * 2.通过VideoFileInfo中记录的文件名解析;
     * 3.通过VideoFileInfo提供的分辨率结合当前设置选择“横屏”或“竖屏”,
     * 没有VideoFileInfo分辨率就直接使用当前的设置参数;
     * ********************************************************************************************/
    private void prepareParams(String brokenVideoPath, MediaFormat[] trackFormats,
                               VideoFileInfo attachInfo)
            throws RepairException {
        // A parsed path returns at once, so audio params, the size check and the frame-rate store
        // below are all skipped.
        if (prepareParamsFromPath(brokenVideoPath)) {
            return;
        }

        if (prepareParamsFromPath(attachInfo.getObfuscatedName())) {
            return;
        }

        prepareVideoParams(attachInfo);
        // A null formats array, or a missing audio entry, makes prepareAudioParams fall back to
        // recorded videos or defaults.
        prepareAudioParams(trackFormats != null ? trackFormats[0] : null);
        RecorderLog.logInfo(TAG, mRepairParams.toString());
        // A zero or negative width, height or frame rate aborts with RepairException, which start
        // turns into onError.
        if (mRepairParams.width <= 0 || mRepairParams.height <= 0
                || mRepairParams.frameRate <= 0) {
            throw new RepairException("prepare video params failed");
        }
        // store the frame rate if none was recorded.
        if (attachInfo.getFrontRecord() <= 0) {
            attachInfo.setFrontRecord(mRepairParams.frameRate);
        }
    }

    /**
     * A null result from VideoParamsReader means the string holds no parameters. Otherwise five
     * ints are used, and a non-positive third value is replaced by 25, so {1280, 720, 0, a, b}
     * passes 25 as the third argument.
     */
    private boolean prepareParamsFromPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        int[] params = VideoParamsReader.readParams(path);
        if (params != null) {
            RecorderLog.logInfo(TAG, "prepare params from path:" + params[0] + " " + params[1] +
                    " " + params[2] + " " + params[3] + " " + params[4]);
            mRepairParams.setVideoParams(params[0], params[1], params[2] > 0 ? params[2] : 25,
                    params[3], params[4]);
            return true;
        }
        return false;
    }

    /**
     * Throws only when the settings list is empty and the first and last stored sizes differ in
     * orientation or the last one is square.
     */
    private void prepareVideoParams(VideoFileInfo attachInfo) throws RepairException {
        Size firstSize = attachInfo.getFrameSize();
        Size lastSize = attachInfo.getLastResolution();
        if (firstSize != null) {
            RecorderLog.logInfo(TAG, "get video params from attach info");
            if (lastSize != null) {
                boolean landscapeFirst = firstSize.getWidth() > firstSize.getHeight();
                boolean landscapeLast = lastSize.getWidth() > lastSize.getHeight();
                // Example: a first size of 1920x1080 and a last size of 1280x720 are both
                // landscape, so 1280x720 is used. A change of orientation, or a square last size,
                // picks a size from the settings and turns it to the first size's orientation. For
                // instance, a first size of 1080x1920 with a next size of 1920x1080 gives width
                // 1080 and height 1920.
                if (landscapeFirst == landscapeLast && lastSize.getHeight() != lastSize.getWidth()) {
                    mRepairParams.width = lastSize.getWidth();
                    mRepairParams.height = lastSize.getHeight();
                } else {
                    //获取分辨率设置列表
                    Size nextSize = getNextResolutionFromSettings(firstSize, lastSize);
                    if (null == nextSize) {
                        throw new RepairException("There is no resolution settings!");
                    }
                    RecorderLog.logInfo(TAG, "firstSize:" + firstSize.toString()
                            + " lastSize:" + lastSize.toString()
                            + " nextSize:" + nextSize.toString());
                    mRepairParams.width = landscapeFirst ? nextSize.getWidth() : nextSize.getHeight();
                    mRepairParams.height = landscapeFirst ? nextSize.getHeight() : nextSize.getWidth();
                }
            } else {
                mRepairParams.width = firstSize.getWidth();
                mRepairParams.height = firstSize.getHeight();
            }
            // This settings frame rate is overridden below when the attach info holds a positive
            // one.
            mRepairParams.frameRate = MediaRecordParams.getInstance(AppContextHolder.getAppContext())
                    .getVideoFrameRate();
        } else {
            prepareVideoParamsFromCurSetting();
        }

        //更新分辨率到VideoFileInfo
        updateSettingResolutionInfo(mRepairParams.width, mRepairParams.height);
        // The size chosen above has just been stored into mAttachInfo. A positive stored frame
        // rate wins over the one taken from settings.
        int frameRate = attachInfo.getFrontRecord();
        if (frameRate > 0) {
            mRepairParams.frameRate = frameRate;
        }
    }

    /**
     * Compares long and short sides, so orientation does not matter: 720x1280 matches entry (1280,
     * 720). Returns -1 for a null or empty list or when nothing matches.
     */
    private static int getIndexOfResolution(Size size) {
        List<Pair<Integer, Integer>> localSettings = MediaRecordParams.getResolutionList();
        if (localSettings == null || localSettings.isEmpty()) {
            return -1;
        } else {
            int w = Math.max(size.getHeight(), size.getWidth());
            int h = Math.min(size.getHeight(), size.getWidth());
            for (int i = 0; i < localSettings.size(); i++) {
                Pair<Integer, Integer> pair = localSettings.get(i);
                if (w == Math.max(pair.first, pair.second) &&
                        h == Math.min(pair.first, pair.second)) {
                    return i;
                }
            }
            return -1;
        }
    }

    //获取要设置的分辨率
    private static Size getNextResolutionFromSettings(Size firstSize, Size lastSize) {
        List<Pair<Integer, Integer>> localSettings = MediaRecordParams.getResolutionList();
        // A null result makes prepareVideoParams throw RepairException.
        if (localSettings == null || localSettings.isEmpty()) {
            return null;
        }
        // With a single entry there is nothing else to choose, so the first size is returned as
        // (long side, short side).
        if (localSettings.size() == 1) {
            return new Size(Math.max(firstSize.getWidth(), firstSize.getHeight()),
                    Math.min(firstSize.getWidth(), firstSize.getHeight()));
        }
        // Both indexes are found by long and short side. The entry returned below is ordered (long
        // side, short side) and gets turned by prepareVideoParams.
        int index = getNextIndex(getIndexOfResolution(firstSize), getIndexOfResolution(lastSize),
                localSettings.size());
        Pair<Integer, Integer> pair = localSettings.get(index);
        return new Size(Math.max(pair.first, pair.second), Math.min(pair.first, pair.second));
    }

    /**
     * When last is at or after first, the step goes below first by their distance plus one,
     * falling back to last+1. With total 4, first 2 and last 3 give 2-2=0, and first 0 and last 0
     * give -1, so the result is 1. When last is before first, the index mirrors past first,
     * falling back to last-1: first 3 and last 1 give 5, which is out of range, so the result is
     * 0. Any index still out of range becomes firstIndex.
     */
    private static int getNextIndex(int firstIndex, int lastIndex, int total) {
        int nextIndex;
        if (lastIndex >= firstIndex) {
            nextIndex = firstIndex - (lastIndex - firstIndex + 1);
            if (nextIndex < 0) {
                nextIndex = lastIndex + 1;
            }
        } else {
            nextIndex = firstIndex - lastIndex + firstIndex;
            if (nextIndex >= total) {
                nextIndex = lastIndex - 1;
            }
        }
        if (nextIndex < 0 || nextIndex >= total) {
            nextIndex = firstIndex;
        }
        return nextIndex;
    }

    //获取要设置的分辨率
    private static Size getNextResolutionFromSettings(Size lastSize) {
        List<Pair<Integer, Integer>> localSettings = MediaRecordParams.getResolutionList();
        if (localSettings == null || localSettings.isEmpty()) {
            return null;
        } else {
            int w = Math.max(lastSize.getHeight(), lastSize.getWidth());
            int h = Math.min(lastSize.getHeight(), lastSize.getWidth());
            for (int i = 0; i < localSettings.size(); i++) {
                Pair<Integer, Integer> pair = localSettings.get(i);
                if (w == Math.max(pair.first, pair.second) &&
                        h == Math.min(pair.first, pair.second)) {
                    int index = i + 1;
                    if (index >= localSettings.size()) {
                        index = 0;
                    }
                    pair = localSettings.get(index);
                    return new Size(Math.max(pair.first, pair.second), Math.min(pair.first, pair.second));
                }
            }
            return null;
        }
    }

    //根据当前宽高更新最新分辨率信息
    private void updateSettingResolutionInfo(int width, int height) {
        // Frame size is written only the first time; later sizes go to the last resolution, so the
        // stored first size stays fixed.
        VideoFileInfo attachInfo = mAttachInfo;
        Size frameSize = attachInfo.getFrameSize();
        if (frameSize == null) {//没有参数首次使用分辨率赋值
            attachInfo.setFrameSize(width, height);
        } else {//更新到 LastResolution
            attachInfo.setLastResolution(width, height);
        }
    }

    private void prepareVideoParamsFromCurSetting() {
        RecorderLog.logInfo(TAG, "get video params from current setting");
        //使用当前设置
        Pair<Integer, Integer> resolution = MediaRecordParams.getInstance(AppContextHolder.getAppContext())
                .getResolution();
        // Vertical puts the short side in width and Horizontal the long side, so a setting of
        // (1280, 720) with Vertical gives 720x1280. NONE keeps the setting's own order.
        int w = Math.max(resolution.first, resolution.second);
        int h = Math.min(resolution.first, resolution.second);
        if (mOrientation == Orientation.Vertical) {
            mRepairParams.width = h;
            mRepairParams.height = w;
        } else if (mOrientation == Orientation.Horizontal) {
            mRepairParams.width = w;
            mRepairParams.height = h;
        } else {
            mRepairParams.width = resolution.first;
            mRepairParams.height = resolution.second;
        }
        mRepairParams.frameRate = MediaRecordParams.getInstance(AppContextHolder.getAppContext())
                .getVideoFrameRate();
    }

    /**
     * Sources in order: the broken file's audio track, then recorded videos, then 44100 Hz with
     * one channel.
     */
    private void prepareAudioParams(MediaFormat audioFormat) {
        if (audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            RecorderLog.logInfo(TAG, "get audio params from broken file");
            mRepairParams.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mRepairParams.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return;
        }
        if (!prepareAudioParamsFromRecordedVideos()) {
            RecorderLog.logInfo(TAG, "get default audio params");
            mRepairParams.sampleRate = 44100;
            mRepairParams.channelCount = 1;
        }
    }

    /**
     * The list is newest first, so the first loop walks from the nearest video toward newer ones
     * and the second toward older ones. The starting index is tried twice. Cancellation or any
     * exception returns false, which leads to the defaults.
     */
    private boolean prepareAudioParamsFromRecordedVideos() {
        try {
            RecorderLog.logInfo(TAG, "get audio params from recorded video");
            List<File> recordedVideos = getRecordedVideos(mBrokenVideoPath, false);
            if (recordedVideos.isEmpty()) {
                return false;
            }
            int index = findNearestVideoIndex(mBrokenVideoPath, recordedVideos);
            for (int i = index; i >= 0; i--) {
                if (!mIsRepairing) return false;
                File recordedVideo = recordedVideos.get(i);
                if (prepareAudioParamsFromRecordedVideo(recordedVideo)) {
                    return true;
                }
            }
            for (int i = index; i < recordedVideos.size(); i++) {
                if (!mIsRepairing) return false;
                File recordedVideo = recordedVideos.get(i);
                if (prepareAudioParamsFromRecordedVideo(recordedVideo)) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    //如果没有录屏影片音频属性，则直接使用最接近录屏影片的音频属性
    private static int findNearestVideoIndex(String brokenVideo, List<File> recordedVideo) {
        // Returns the entry just before the first file older than the broken one. For modified
        // times [50, 40, 30] and a broken file at 35, index 1 is returned. It returns 0 when the
        // first entry is already older or no entry is older.
        long timeStamp = (new File(brokenVideo)).lastModified();
        for (int i = 0; i < recordedVideo.size(); i++) {
            File video = recordedVideo.get(i);
            long modified = video.lastModified();
            if (modified < timeStamp) {
                return i > 0 ? i - 1 : 0;
            }
        }
        return 0;
    }

    private boolean prepareAudioParamsFromRecordedVideo(File video) {
        // A null result or missing audio keys make this video be skipped.
        MediaFormat[] trackFormat = CodecUtil.getTrackFormats(video.getPath());
        if (trackFormat != null && trackFormat[0] != null
                && trackFormat[0].containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && trackFormat[0].containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            mRepairParams.sampleRate = trackFormat[0].getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mRepairParams.channelCount = trackFormat[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return true;
        }
        return false;
    }

    /******************************************回调状态*******************************************/
    private void notifyStart() {
        if (mUserListener != null) mUserListener.onStart(this);
    }

    /**
     * The flag is cleared before the callback, so a listener may call start again from onStop.
     * mAttachInfo is then saved into the result file, which the plain-copy path also relies on;
     * save failures are only printed.
     */
    private void notifyStop(String path) {
        mIsRepairing = false;
        if (mUserListener != null) mUserListener.onStop(this, path);

        if (mAttachInfo != null) {
            try {
                VideoFileInfo.saveToFile((new File(path)), mAttachInfo, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats are dropped, so copyFile's per-chunk calls reach the listener only when the
     * percentage changes.
     */
    private void notifyProgress(int progress) {
        if (progress != mLastProgress) {
            mLastProgress = progress;
            if (mUserListener != null) mUserListener.onProgress(this, progress);
        }
    }

    private void notifyCancel() {
        if (mUserListener != null) mUserListener.onCancel(this);
    }

    /**
     * The attach info, possibly with newly filled sizes and frame rate, is written back into the
     * broken file, where prepareAttachInfo reads it on the next start.
     */
    private void notifyError(Exception e) {
        RecorderLog.logInfo(TAG, "notifyError: " + e);
        mIsRepairing = false;
        if (mUserListener != null) mUserListener.onError(this, e);

        if (mAttachInfo != null) {
            try {
                VideoFileInfo.saveToFile((new File(mBrokenVideoPath)), mAttachInfo, false);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Nothing is relayed here, since start has already sent notifyStart.
     */
    @Override
    public void onStart(Mp4Repairer repairer) {

    }

    @Override
    public void onProgress(Mp4Repairer repairer, int progress) {
        notifyProgress(progress);
    }

    @Override
    public void onStop(Mp4Repairer repairer, String path) {
        notifyStop(path);
    }

    @Override
    public void onError(Mp4Repairer repairer, Exception e) {
        notifyError(e);
    }


    @Override
    public void onCancel(Mp4Repairer repairer) {
        notifyCancel();
    }

    /**
     * Copies in 1 MiB chunks while mIsRepairing stays true, with progress measured against
     * available() read before the loop. For a 3 MiB file, the first chunk gives 33. After a cancel
     * the loop simply ends and true is still returned; tryToRepairSimply handles that case.
     */
    private boolean copyFile(String oldPath, String newPath) {
        FileInputStream fileInput = null;
        FileOutputStream outputStream = null;
        try {
            File file = new File(oldPath);
            if (!file.exists()) {
                return false;
            }
            fileInput = new FileInputStream(oldPath);
            outputStream = new FileOutputStream(newPath);
            byte[] readBuffer = new byte[1024 * 1024];
            int byteLen;
            long totalLen = fileInput.available();
            long readLen = 0;
            while (mIsRepairing && (byteLen = fileInput.read(readBuffer)) > 0) {
                outputStream.write(readBuffer, 0, byteLen);
                readLen += byteLen;
                int progress = (int) Math.min(readLen * 100 / totalLen, 100);
                notifyProgress(progress);
            }
            FileUtils.scanFiles(new String[]{oldPath, newPath}, null);
            return true;
        } catch (Exception ignored) {
            // remove the partially written copy
            FileUtils.deleteFile(new File(newPath));
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException ignored) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Collects .mp4 files directly inside each edit-space root, skipping names starting with
     * "Repaired_". With basicVideo false, all of them are kept. With it true, a broken path
     * containing "_basic_" keeps only files whose VideoFileInfo has recommend flag 1. Any other
     * path keeps files with no readable info or a different flag.
     */
    private static List<File> getRecordedVideos(String brokenVideo, boolean basicVideo) {
        boolean basicPath = brokenVideo.contains("_basic_");
        List<File> list = new ArrayList<>();
        for (String path : RecordSpace.VideoEditSpace.getRootPaths()) {
            if (TextUtils.isEmpty(path)) continue;
            File dir = new File(path);
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    if (file.isFile() && file.getName().endsWith(".mp4")
                            && !file.getName().startsWith("Repaired_")) {
                        VideoFileInfo attachInfo = null;
                        try {
                            attachInfo = VideoFileInfo.fromFile(file);
                        } catch (IOException ignored) {
                        }
                        // when filtering, keep only videos of the same kind as the broken one
                        if (!basicVideo
                                || !basicPath && (attachInfo == null || attachInfo.getRecommendFlag() != 1)
                                || basicPath && attachInfo != null && attachInfo.getRecommendFlag() == 1) {
                            list.add(file);
                        }
                    }
                }
            }
        }
        // Sorts newest first. The time gap is clamped to -1..1 before the int cast, so large
        // differences cannot overflow into a wrong sign.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long gap = o2.lastModified() - o1.lastModified();
                return (int) Math.max(Math.min(gap, 1), -1);
            }
        });
        return list;
    }

    /**
     * onStart and the first onProgress(0) run on the thread calling start. Later calls come from
     * the worker thread or from MediaRepairer's callbacks.
     */
    public interface OnRepairListener {
        void onStart(VideoRepairer repairer);

        void onProgress(VideoRepairer repairer, int progress);

        void onStop(VideoRepairer repairer, String path);

        void onError(VideoRepairer repairer, Exception e);

        void onCancel(VideoRepairer repairer);
    }

    /**
     * Matters only when the size comes from the current settings; NONE keeps the setting's width
     * and height order.
     */
    public enum Orientation {
        Horizontal, Vertical, NONE
    }
}
