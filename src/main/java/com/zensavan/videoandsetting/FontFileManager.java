/*
 * Finds font files in the font storage directories and keeps a lazily built, shared map from each
 * file's base name to its absolute path. The instance from getInstance holds that map.
 * getSavedFileMap scans the directories on first use, and putFile adds entries to the same map.
 * clearSavedMap drops the map, so the next getSavedFileMap call rescans the disk. getSavedFilePath
 * does not use the map and only composes a path under the current font directory.
 */
package com.zensavan.videoandsetting;

import android.text.TextUtils;

import com.zensavan.j.storage.RecordSpace;
import com.zensavan.util.RecorderLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontFileManager {

    private final static String TAG = "FontFileManager";
    private static FontFileManager sInstance;

    /**
     * Null until first read. Once built it is a ConcurrentHashMap, which rejects null keys and
     * values, so putFile needs non-null arguments.
     */
    private Map<String, String> mSavedFileMap;

    public static FontFileManager getInstance() {
        synchronized (FontFileManager.class) {
            if (sInstance == null) {
                sInstance = new FontFileManager();
            }
        }
        return sInstance;
    }

    public Map<String, String> getSavedFileMap() {
        if (mSavedFileMap == null) {
            mSavedFileMap = initSavedFileMap();
        }
        return mSavedFileMap;
    }

    public void putFile(String fileName, String filePath) {
        if(mSavedFileMap == null) {
            mSavedFileMap = getSavedFileMap();
        }
        mSavedFileMap.put(fileName, filePath);
    }

    /**
     * Builds dir + "/" + fileName + fileType without checking the map or the disk, so fileType
     * must carry its own dot: "/f", "a", ".ttf" gives "/f/a.ttf". A null fileName or no current
     * directory gives null.
     */
    public String getSavedFilePath(String fileName, String fileType) {
        if (fileName != null) {
            try {
                RecorderLog.logInfo(TAG, "saved file name:" + fileName);
                String dir = RecordSpace.FontSpace.getPath();
                if(dir == null) {
                    return null;
                }
                StringBuilder builder = new StringBuilder();
                String filePath = builder.append(dir).append("/").append(fileName).append(fileType).toString();
                RecorderLog.logInfo(TAG, "saved file path:" + fileName);
                return filePath;
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    public Map<String, String> initSavedFileMap() {
        return initSavedFileMap(RecordSpace.FontSpace.getPaths(), true);
    }

    public Map<String, String> initSavedFileMap(List<String> fontDirList, boolean hasSuffix) {
        Map<String, String> savedFileMap = new ConcurrentHashMap<>();

        // Files whose name yields a null key are skipped. A later file with the same key replaces
        // an earlier one, across directories too.
        for (String dir : fontDirList) {
            if (TextUtils.isEmpty(dir)) {
                continue;
            }
            RecorderLog.logInfo(TAG, "savedDir:" + dir);
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }
                String filePath = file.getAbsolutePath();
                String key = getFileName(filePath, hasSuffix);
                RecorderLog.logInfo(TAG, "key:" + filePath);
                if (key != null) {
                    savedFileMap.put(key, filePath);
                }
            }
        }
        return savedFileMap;
    }

    /**
     * With hasSuffix true the extension is cut off: "/a/b/font.ttf" gives start 5, end 9 and
     * "font". A name with no dot, or with a dot only before the last slash, puts end before start,
     * so substring throws and null is returned. With hasSuffix false, "font.ttf" is kept whole.
     */
    public String getFileName(String filePath, boolean hasSuffix) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                int start = filePath.lastIndexOf("/") + 1;
                int end = filePath.lastIndexOf(".");
                RecorderLog.logInfo(TAG, "get file path:" + filePath + "start " + start + "end " + end);
                return hasSuffix ? filePath.substring(start, end) : filePath.substring(start);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    public void clearSavedMap() {
        if(mSavedFileMap != null) {
            mSavedFileMap.clear();
            mSavedFileMap = null;
        }
    }
}
