/*
 * Supplies the pieces of a query over the external video collection: fixed columns, a filter on
 * the MP4 MIME type, an optional folder filter and newest-first ordering. It also provides per-row
 * hooks that turn a cursor row into a VideoInfo, a media type and a folder id/name pair.
 * setDirPaths must run before createSelection for the folder filter to take effect; otherwise
 * every MP4 on external storage matches.
 */
package com.zensavan.videoandsetting.picker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.zensavan.R;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.entity.Priority;
import com.zensavan.videoandsetting.picker.utils.LoaderUtils;

import java.util.List;

public class VideoLoader extends BaseMediaLoader<VideoInfo> {

    /**
     * parseData and parseFileFolder read DISPLAY_NAME, DURATION, WIDTH, HEIGHT, BUCKET_ID and
     * BUCKET_DISPLAY_NAME by name, so those columns must stay listed here.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
    };

    /**
     * Folder names that setPriority ranks as record-master videos; TextUtils.equals makes the
     * match exact and case-sensitive.
     */
    private static final String DIR_RECORDMASTER = "recordmaster";
    private static final String DIR_VIDEOEDIT = "VideoEdit";

    /**
     * Null or empty means no folder restriction in createSelection.
     */
    private List<String> mDirPaths;

    public VideoLoader(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's list reference without copying, so later edits to that list change the
     * next createSelection result.
     */
    public void setDirPaths(List<String> dirArray) {
        mDirPaths = dirArray;
    }

    @Override
    public Uri createUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] createProjection() {
        return VIDEO_PROJECTION;
    }

    @Override
    public String createSelection() {
        // With no paths the result is "mime_type=?". With paths it is "bucket_id IN ('A') AND
        // bucket_display_name IN ('B') AND (mime_type=?)", where A and B are pair.first and
        // pair.second inserted verbatim between the quotes.
        StringBuilder builder = new StringBuilder();
        if (mDirPaths != null && mDirPaths.size() > 0) {
            Pair<String, String> pair = LoaderUtils.parseDirInfoFromPathList(mDirPaths);
            builder.append(MediaStore.Video.Media.BUCKET_ID)
                    .append(" IN ('").append(pair.first).append("') AND ")
                    .append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                    .append(" IN ('").append(pair.second).append("') AND (");
        }

        builder.append(MediaStore.Video.Media.MIME_TYPE)
                .append("=?");

        // Closes the parenthesis opened after the folder clauses; this test must match the one
        // above, or the SQL is unbalanced.
        if (mDirPaths != null && mDirPaths.size() > 0) {
            builder.append(")");
        }
        return builder.toString();
    }

    @Override
    public String[] createSelectionArgs() {
        // Binds to the single "?" in createSelection, so the selection must keep exactly one
        // placeholder.
        return new String[]{"video/mp4"};
    }

    @Override
    public String getAllDirName() {
        return getContext().getString(R.string.durec_all_videos);
    }

    @Override
    public int setPriority(String dirName) {
        // "recordmaster" or "VideoEdit" gives PRIORITY_VIDEO_RECORDMASTER (5); any other name,
        // including null, gives PRIORITY_VIDEO_OTHER (6).
        return (TextUtils.equals(dirName, DIR_RECORDMASTER) || TextUtils.equals(dirName, DIR_VIDEOEDIT)) ? Priority.PRIORITY_VIDEO_RECORDMASTER : Priority.PRIORITY_VIDEO_OTHER;
    }

    @Override
    public VideoInfo parseData(MediaItem item, Cursor data) {
        // Missing values fall back to an empty title and zero duration, width and height.
        String title = getValueFromCursor(data, MediaStore.Video.Media.DISPLAY_NAME, "");
        long duration = getValueFromCursor(data, MediaStore.Video.Media.DURATION, 0L);
        int width = getValueFromCursor(data, MediaStore.Video.Media.WIDTH, 0);
        int height = getValueFromCursor(data, MediaStore.Video.Media.HEIGHT, 0);
        return new VideoInfo(item, title, duration, width, height);
    }

    @Override
    public MediaItem.MediaType parseMediaType(String filePath, String mimeType) {
        // The path is ignored; only an exact "video/mp4" counts as VIDEO, and a null or other MIME
        // type yields INVALID.
        if (TextUtils.equals(mimeType, "video/mp4")) {
            return MediaItem.MediaType.VIDEO;
        } else {
            return MediaItem.MediaType.INVALID;
        }
    }

    @Override
    public Pair<String, String> parseFileFolder(Cursor data) {
        // Id defaults to "-1" and name to "" when the row lacks them.
        String id = getValueFromCursor(data, MediaStore.Video.Media.BUCKET_ID, "-1");
        String name = getValueFromCursor(data, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(id, name);
    }

    @Override
    public boolean isAllDir(int dirIndex) {
        // True only when dirIndex is exactly 2; every other index gives false.
        return dirIndex == 2;
    }

    @Override
    public String createSortOrder() {
        // Largest DATE_ADDED first, so the most recently added videos come first.
        return MediaStore.Video.Media.DATE_ADDED + " DESC";
    }

    @Override
    public boolean needSetPriority() {
        return true;
    }
}
