/*
 * Builds the MediaStore query for local audio and turns each result row into an AudioInfo for the
 * picker. LoaderCreator sets optional folder paths, and then configQueryParams pulls the URI,
 * projection, selection, arguments and sort order from the create methods here. For each row,
 * BaseMediaLoader.constructData calls parseMediaType, parseFileFolder and parseData. APE, FLAC and
 * MMF audio is excluded twice: once by MIME type in the query and again by file suffix when rows
 * are parsed.
 */
package com.zensavan.videoandsetting.picker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.zensavan.config.DurecConfig;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

import java.util.Arrays;
import java.util.List;

public class AudioLoader extends BaseMediaLoader<AudioInfo> {

    private static final String[] AUDIO_PROJECTION = {
            Projection._ID,
            Projection.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            Projection.DATE_ADDED,
            Projection.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DISPLAY_NAME,
            Projection.SIZE
    };

    /**
     * Serves as the selection arguments and also sets how many "NOT LIKE ?" clauses
     * createSelection writes, so the clause count always matches the argument count.
     */
    private static final String[] NOT_SUPPORT_AUDIO_MIME_TYPE = new String[]{
            "audio/ape",
            "audio/flac",
            "audio/mmf"
    };

    private static final String[] NOT_SUPPORT_AUDIO_SUFFIX = new String[]{
            "ape",
            "flac",
            "mmf"
    };

    /**
     * Suffixes here are lowercase and parseMediaType lowercases the path suffix before the lookup,
     * so "FLAC" is rejected as well.
     */
    private static final List<String> NOT_SUPPORT_AUDIO_TYPE_LIST =
            Arrays.asList(NOT_SUPPORT_AUDIO_SUFFIX);
    /**
     * Folder prefixes that limit the query; null or empty means all audio. Set it before
     * configQueryParams, because the selection is built at that point.
     */
    private List<String> mDirPaths;

    public void setDirPaths(List<String> dirs) {
        mDirPaths = dirs;
    }

    public AudioLoader(Context context) {
        super(context);
    }

    @Override
    public String getAllDirName() {
        return getContext().getString(com.zensavan.R.string.durec_all_music);
    }

    @Override
    public AudioInfo parseData(MediaItem baseInfo, Cursor cursor) {
        String title = (String) getValueFromCursor(cursor,
                MediaStore.Audio.Media.DISPLAY_NAME, "");
        long duration = (long) getValueFromCursor(cursor,
                MediaStore.Audio.Media.DURATION, 0L);
        int albumId = (int) getValueFromCursor(cursor,
                MediaStore.Audio.Media.ALBUM_ID, 0);
        AudioInfo info = new AudioInfo(baseInfo, title, duration,
                albumId, true);
        // Replaces the date read from the cursor with a value from DurecConfig keyed by the
        // display name, and constructData copies this date onto the folder entry.
        long dateAdded = DurecConfig.getInstance(AppContextHolder.getAppContext())
                .getAppStartTime(title);
        info.setDateAdded(dateAdded);
        return info;
    }

    @Override
    public Uri createUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] createProjection() {
        return AUDIO_PROJECTION;
    }

    @Override
    public String createSelection() {
        StringBuilder selection = new StringBuilder();
        if (mDirPaths != null && mDirPaths.size() > 0) {
            selection.append("(");
            for (int i = 0; i < mDirPaths.size(); i++) {
                // 单引号转义，避免路径破坏SQL语句
                String path = (mDirPaths.get(i) + "/").replace("'", "''");
                selection.append(Projection.DATA).append(" LIKE '").append(path).append("%'");
                if(i != mDirPaths.size()-1){
                    selection.append(" or ");
                }
            }
            // Closes the folder group and joins it with AND, so the MIME exclusions apply to every
            // listed folder.
            selection.append(") AND ");
        }
        int length = NOT_SUPPORT_AUDIO_MIME_TYPE.length;
        for (int i = 0; i < length; i++) {
            selection.append(Projection.MIME_TYPE).append(" NOT LIKE ").append("? ");
            if (i < length - 1) {
                selection.append("AND ");
            }
        }
        return selection.toString();
    }

    @Override
    public String[] createSelectionArgs() {
        return NOT_SUPPORT_AUDIO_MIME_TYPE;
    }

    @Override
    public MediaItem.MediaType parseMediaType(String path, String mimeType) {
        if (TextUtils.isEmpty(path)) {
            return MediaItem.MediaType.INVALID;
        }
        if (mimeType.startsWith(MediaMimeType.AUDIO_ALL)
                || mimeType.startsWith(MediaMimeType.AUDIO_APPLICATION)) {
            //音频
            int pos = path.lastIndexOf(".");
            String suffix = null;
            try {
                if (pos < 0) {
                    return MediaItem.MediaType.INVALID;
                }
                suffix = path.substring(pos + 1);
                if (!TextUtils.isEmpty(suffix)) {
                    suffix = suffix.toLowerCase();
                }
            } catch (IndexOutOfBoundsException e) {

            }
            if (TextUtils.isEmpty(suffix) || NOT_SUPPORT_AUDIO_TYPE_LIST.contains(suffix)) {
                return MediaItem.MediaType.INVALID;
            }
            return MediaItem.MediaType.AUDIO;
        }
        return MediaItem.MediaType.INVALID;
    }

    @Override
    public Pair<String, String> parseFileFolder(Cursor cursor) {
        try {
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(Projection.DATA));
            String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
            int folderId = folderPath.toLowerCase().hashCode();
            String name = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            return new Pair<>(String.valueOf(folderId), name);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public String createSortOrder() {
        return Projection.DATE_ADDED + " DESC";
    }

    @Override
    public boolean isAllDir(int id) {
        return true;
    }

    @Override
    public boolean needSetPriority() {
        return false;
    }

    @Override
    public int setPriority(String dirName) {
        return 0;
    }
}
