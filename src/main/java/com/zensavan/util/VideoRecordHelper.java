/*
 * Registers newly saved videos and images in RecordRepository and announces them with local
 * broadcasts. It also builds timestamped output paths and cleans filenames. Video registration
 * reads metadata on a ThreadHelper worker before inserting the record. At most once every 7 local
 * calendar days, measured against the timestamp in DurecConfig, cleanup removes records whose
 * files no longer exist.
 */
package com.zensavan.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaEntity2;
import com.zensavan.media.data.RecordRepository;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.videoandsetting.videos.local.NewDataManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoRecordHelper {

    public static String createVideoFilePath() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Formats in the device's default time zone as eight date digits, an underscore and six
        // time digits. Two calls within the same second produce the same path.
        String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
        String folder = RecordSpace.VideoEditSpace.getRootPath();
        if (folder != null) {
            return folder + File.separator + timestamp + ".mp4";
        }
        // Returns null when the storage root is unavailable, so callers must check before using
        // the path.
        return null;
    }

    public static String sanitizeFileName(String fileName) {
        // Removes every backslash, slash, colon, asterisk, question mark, angle bracket, pipe and
        // double quote. For example, "a:b?.mp4" becomes "ab.mp4".
        Pattern pattern = Pattern.compile("[\\\\/:*?<>|\"]");
        Matcher matcher = pattern.matcher(fileName);
        return matcher.replaceAll("");
    }

    public static void recordVideo(Context context, String path, boolean useWatermark) {
        // Fills the ad fields with 0, null and empty strings.
        recordVideo(context, path, useWatermark, 0, null, "", "", "");
    }

    public static void recordVideo(final Context context, final String path, final boolean useWatermark, final long adId, final long[] adIds, final String dataMd5, final String journalMd5, final String director) {
        ThreadHelper.execute(() -> saveVideoInfo(path, context, useWatermark, adId, adIds, dataMd5, journalMd5));
    }

    private static void saveVideoInfo(String path, Context context, boolean useWatermark, final long adId, final long[] adIds, final String dataMd5, final String journalMd5) {
        MediaEntity2 record = new MediaEntity2();
        record.setPath(path);
        // If metadata reads fail, the record still gets duration 0 and the MediaStore entry gets
        // size 0x0.
        long duration = FileUtils.getVideoDuration(path);
        record.setDurationMs(duration);
        Size size = FileUtils.getVideoSize(path);
        UriUtils.insertVideo(context, path, duration, size.getWidth(), size.getHeight());
        // The creation time is stored in seconds, not milliseconds.
        record.setCreateTime(System.currentTimeMillis() / 1000);
        record.setWatermark(useWatermark);
        record.setAdSetId(adId);
        record.setAdIds(adIds);
        // dataMd5 is stored as the ad name, and journalMd5 as the ad description.
        record.setAdName(dataMd5);
        record.setAdDesc(journalMd5);

        // Any earlier record for the same path is removed first, so saving a video at an existing
        // path leaves exactly one record.
        RecordRepository.removeRecordByPath(path);
        RecordRepository.insertRecord(record);

        Intent intent = new Intent("com.pelvalix.recorder.action.VIDEO_CREATED");
        intent.putExtra("key_video_path", path);
        File file = new File(path);
        // Only the file name, not the full path, is passed to NewDataManager.
        String localVideoPath = file.getName();
        NewDataManager.getInstance().insertNewData(localVideoPath);
        // The broadcast is sent last, after the repository write, so receivers can already find
        // the record.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on the caller's thread. Unlike video saving, it does not remove earlier records for the
     * path and does not insert into MediaStore.
     */
    public static void recordImage(Context context, String path, boolean useWatermark) {
        MediaEntity2 record = new MediaEntity2();
        record.setPath(path);
        record.setDurationMs(0);
        record.setCreateTime(System.currentTimeMillis() / 1000);
        record.setWatermark(useWatermark);
        RecordRepository.insertRecord(record);

        Intent intent = new Intent("com.pelvalix.recorder.action.ADD_NEW_IMAGE");
        intent.putExtra("key_image_path", path);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /** Closes the records database when the recorder's home goes away. */
    public static void release(Context context) {
        RecordRepository.close();
    }

    public static void cleanUpOldRecords(Context context) {
        final long now = System.currentTimeMillis();
        final long dvdTime = DurecConfig.getInstance(AppContextHolder.getContext()).getDvdTime();
        // Converts both timestamps to local day numbers by adding the time zone offset and
        // dividing by 86,400,000 ms. Example: a stored day of 19000 and a current day of 19007
        // differ by 7, so cleanup runs.
        long dvdTimeSin = (dvdTime + TimeZone.getDefault().getOffset(dvdTime)) / (1000 * 60 * 60 * 24);
        long nowSin = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
        if (nowSin - dvdTimeSin >= 7) {
            // Runs on its own thread named "deleteUselessVideoData"; this method returns at once.
            Thread t = new Thread(() -> removeMissingRecords(now), "deleteUselessVideoData");
            t.start();
        }
    }

    private static void removeMissingRecords(long now) {
        List<MediaEntity2> records = RecordRepository.getAllRecords();
        List<String> removePathList = new ArrayList<>();
        if (records != null && records.size() > 0) {
            for (MediaEntity2 record : records) {
                String path = record.getPath();
                File file = new File(path);
                // A record is removed only when its file is missing; records whose files exist are
                // kept.
                if (!file.exists()) {
                    removePathList.add(path);
                }
            }
        }
        if (removePathList.size() > 0) {
            RecordRepository.deleteRecords(removePathList);
        }
        // The timestamp is updated even when nothing was removed, so the next cleanup waits at
        // least another 7 local days.
        DurecConfig.getInstance(AppContextHolder.getContext()).setDvdTime(now);
    }
}
