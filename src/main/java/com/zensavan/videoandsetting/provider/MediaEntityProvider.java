/*
 * Collects the videos, images and in-progress recording files found in the directory lists that
 * RecordSpace supplies, and builds one MediaEntity per media file. Each public listing walks its
 * directory lists in a fixed order and skips null or empty entries. It hands each directory to a
 * per-type scanner that filters files through MediaFileFilter. For each file, a record saved in
 * MediaPersistence wins outright. Otherwise the system media store is queried by absolute path,
 * and missing values fall back to the file's own modification time and, for videos, its duration.
 * Nothing is cached here, so every call rescans disk and queries both sources again.
 */
package com.zensavan.videoandsetting.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zensavan.util.FileUtils;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.provider.utils.MediaFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaEntityProvider {

    private static final String TAG = "MediaEntityProvider";

    public MediaEntityProvider() {
    }

    /**
     * Concatenates results from five directory lists in this order: root, edit, repaired, compress
     * and production paths. Nothing is deduplicated, so a directory named in two lists contributes
     * its files twice, and a missing or empty directory contributes nothing.
     */
    public static List<MediaEntity> getAllVideos(Context context) {
        List<MediaEntity> datas = new ArrayList<>();

        for (String path : RecordSpace.VideoEditSpace.getRootPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> recorders = generateVideoInfo(context, path);
            datas.addAll(recorders);
        }

        for (String path : RecordSpace.VideoEditSpace.getVideoEditPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> productions = generateVideoInfo(context, path);
            datas.addAll(productions);
        }

        for (String path : RecordSpace.VideoEditSpace.getRepairedPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> productions = generateVideoInfo(context, path);
            datas.addAll(productions);
        }

        for (String path : RecordSpace.VideoEditSpace.getCompressPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> productions = generateVideoInfo(context, path);
            datas.addAll(productions);
        }

        for (String path : RecordSpace.ProductionVideoSpace.getPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> productions = generateVideoInfo(context, path);
            datas.addAll(productions);
        }
        return datas;
    }

    /**
     * Scans only the edit paths and keeps videos marked ATTRIBUTE_PROMOTE whose promote URL has
     * not been submitted. Entities built from the media store keep the default business attribute
     * 0, so only records loaded from MediaPersistence can pass this filter.
     */
    public static List<MediaEntity> getAllPromotedVideos(Context context) {
        List<MediaEntity> datas = new ArrayList<>();
        for (String path : RecordSpace.VideoEditSpace.getVideoEditPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> productions = generateVideoInfo(context, path);
            for (MediaEntity production : productions) {
                if (production.getBusinessAttribute() == VideoInfo.ATTRIBUTE_PROMOTE && !production.isSubmittedPromoteUrl()) {
                    datas.add(production);
                }
            }
        }

        return datas;
    }

    /**
     * Lists every regular file inside the .recording subfolder of each root path, with no
     * media-type filter and no MediaEntity wrapping.
     */
    public static List<File> getAllRecFiles() {
        List<File> datas = new ArrayList<>();

        for (String path : RecordSpace.VideoEditSpace.getRootPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            datas.addAll(getRecFilesWithPath(path + "/.recording"));
        }

        return datas;
    }

    /**
     * Returns an empty list, never null, when the directory is missing, is a plain file or holds
     * nothing; subdirectories inside it are skipped.
     */
    private static List<File> getRecFilesWithPath(String path) {
        List<File> datasSource = new ArrayList<>();
        File recorderDir = new File(path);
        if (!recorderDir.exists() || !recorderDir.isDirectory()) {
            return datasSource;
        }

        File[] files = recorderDir.listFiles();
        if (null == files || files.length <= 0) {
            return datasSource;
        }

        int length = files.length;
        for (int i = 0; i < length; i++) {
            File file = files[i];
            if (null == file || !file.isFile()) {
                continue;
            }

            datasSource.add(file);
        }
        return datasSource;
    }

    private static List<MediaEntity> generateVideoInfo(Context context, String path) {
        File recorderDir = new File(path);
        // listFiles gives null when the path is not a directory or cannot be read, and that is
        // handled like an empty folder.
        File[] files = recorderDir.listFiles(new MediaFileFilter(MediaFileFilter.TYPE_FILTER_VIDEO));
        List<MediaEntity> datasSource = new ArrayList<>();
        if (null == files || files.length <= 0) {
            return datasSource;
        }

        int length = files.length;
        for (int i = 0; i < length; i++) {
            File file = files[i];
            // A file can disappear between listing and this check; such files, and any entry that
            // is not a regular file, are skipped.
            if (!file.isFile() || !file.exists()) {
                continue;
            }

            MediaEntity mediaEntity = getVideoEntity(context, file);
            if (mediaEntity != null) {
                datasSource.add(mediaEntity);
            }
        }
        return datasSource;
    }

    /**
     * Returns null only when the file does not exist. A MediaPersistence record is returned
     * exactly as stored, with none of the fallbacks below applied. Otherwise a fresh entity gets
     * the absolute path, a creation time in seconds and a duration, and every other field keeps
     * its default.
     */
    public static MediaEntity getVideoEntity(Context context, File file) {
        if (!file.exists()) {
            return null;
        }

        String path = file.getAbsolutePath();
        MediaEntity mediaEntity = MediaPersistence.select(path);
        if (mediaEntity != null) {
            return mediaEntity;
        }

        // The store lookup returns null when it cannot query at all, or an entity still at
        // createTime 0 and durationMs -1 when no row matched; both cases reach the fallbacks
        // below.
        MediaEntity entity = queryMediaFile(context, path);
        long time = 0, duration = 0;
        if (entity != null) {
            time = entity.getCreateTime();
            duration = entity.getDurationMs();
        }

        // A media store value of zero counts as missing, as does the -1 duration of an entity the
        // store had no row for. Time falls back to lastModified in seconds, e.g. 5500 ms gives 5.
        // Duration falls back to reading the file itself.
        time = time == 0 ? file.lastModified() / 1000 : time;
        duration = duration <= 0 ? FileUtils.getVideoDuration(path) : duration;

        mediaEntity = new MediaEntity();
        mediaEntity.setPath(path);
        mediaEntity.setCreateTime(time);
        mediaEntity.setDurationMs(duration);

        return mediaEntity;
    }

    /**
     * Gathers images from the screenshot, edit-space and GIF paths in that order, without
     * deduplication.
     */
    public static List<MediaEntity> getAllImages(Context context) {
        List<MediaEntity> datas = new ArrayList<>();

        for (String path : RecordSpace.RecordMasterSpace.getScreenshotPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> screenshots = generateImageInfo(context, path);
            datas.addAll(screenshots);
        }

        for (String path : RecordSpace.RecordMasterSpace.getEditSpacePaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> edits = generateImageInfo(context, path);
            datas.addAll(edits);
        }

        for (String path : RecordSpace.RecordMasterSpace.getGifPaths()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            List<MediaEntity> edits = generateImageInfo(context, path);
            datas.addAll(edits);
        }

        return datas;
    }

    private static List<MediaEntity> generateImageInfo(Context context, String path) {
        File recorderDir = new File(path);
        File[] files = recorderDir.listFiles(new MediaFileFilter(MediaFileFilter.TYPE_FILTER_IMAGE));
        List<MediaEntity> datasSource = new ArrayList<>();
        if (null == files || files.length <= 0) {
            return datasSource;
        }

        // Unlike the video scanner, this loop does not test existence; getImageEntity returns null
        // for a file that has disappeared, and that null is dropped.
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            MediaEntity mediaEntity = getImageEntity(context, file);
            if (mediaEntity != null) {
                datasSource.add(mediaEntity);
            }
        }
        return datasSource;
    }


    /**
     * Uses the same lookup order as getVideoEntity but has no duration. A persisted record wins;
     * otherwise the time comes from the media store's DATE_ADDED. When the store has no row or a
     * zero time, the time is lastModified in seconds, e.g. 90999 ms gives 90. The fresh entity
     * keeps durationMs at -1.
     */
    public static MediaEntity getImageEntity(Context context, File file) {
        if (!file.exists()) {
            return null;
        }

        String path = file.getAbsolutePath();
        MediaEntity mediaEntity = MediaPersistence.select(path);
        if (mediaEntity != null) {
            return mediaEntity;
        }

        MediaEntity entity = queryMediaFile(context, path);
        long time = 0;
        if (entity != null && entity.getCreateTime() != 0) {
            time = entity.getCreateTime();
        } else {
            time = file.lastModified() / 1000;
        }

        mediaEntity = new MediaEntity();
        mediaEntity.setPath(path);
        mediaEntity.setCreateTime(time);
        return mediaEntity;
    }

    /**
     * Looks up the external media store row whose DATA column equals the path. It uses the images
     * table for .png, .jpeg or .jpg and the video table for .mp4. Suffixes are matched
     * case-sensitively, so .JPG or any other type falls to the generic files table with a null
     * projection, and a row found there sets nothing. Returns null when there is no resolver or no
     * cursor. Otherwise the entity is never null and stays at createTime 0 and durationMs -1 when
     * no row matched.
     */
    private static MediaEntity queryMediaFile(Context context, String path) {
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = {path};
        String[] projection = null;
        if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{path};
            projection = new String[]{
                    MediaStore.Images.Media.DATE_ADDED
            };
        } else if (path.endsWith(".mp4")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{path};
            projection = new String[]{
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DURATION
            };
        }

        Cursor cursor = contentResolver.query(uri, projection,
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }

        MediaEntity mediaEntity = new MediaEntity();
        // Only the first matching row is read. DATE_ADDED is in seconds, the same unit the
        // lastModified fallbacks divide down to, and DURATION is in milliseconds.
        if (cursor.moveToNext()) {
            if (path.endsWith(".png") || path.endsWith(".jpeg") || path.endsWith(".jpg")) {
                long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                mediaEntity.setCreateTime(time);
            } else if (path.endsWith(".mp4")) {
                long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                mediaEntity.setCreateTime(time);
                mediaEntity.setDurationMs(duration);
            }
        }
        cursor.close();
        return mediaEntity;
    }
}
