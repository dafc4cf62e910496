/*
 * Builds per-category directories under a "/recordSpace" folder on device storage and reports free
 * and total space. It chooses between primary storage and removable storage by the auto-record
 * level stored in DurecConfig, where 1 selects removable. Single-path getters resolve one base
 * through currentBasePath, append the category subpath and ensure the directory exists. List
 * getters return candidate paths on every known base without creating anything. Reading the mode
 * has side effects: getStorageMode and currentBasePath both persist level 0 when removable storage
 * cannot be used, and the nested classes only fix the subpath for each category.
 */
package com.zensavan.j.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zensavan.andpermission.AndPermission;
import com.zensavan.andpermission.Permissions;
import com.zensavan.config.DurecConfig;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.FileUtils;
import com.zensavan.util.PermissionPrefs;

import java.util.ArrayList;
import java.util.List;

public class RecordSpace {

    /**
     * Returns null when no base is found or FileUtils.ensureDirectory reports failure. Example:
     * base "/sd" with subPath "/Font" yields "/sd/recordSpace/Font", and an empty subPath yields
     * the recordSpace folder itself.
     */
    private static String resolveRecordPath(String subPath) {
        String basePath = currentBasePath();
        if (basePath == null) {
            return null;
        }
        String fullPath = basePath + RECORD_SPACE_BASE + subPath;
        if (FileUtils.ensureDirectory(fullPath)) {
            return fullPath;
        }
        return null;
    }

    /**
     * Primary candidates come before removable ones and null bases are skipped, so the list holds
     * zero to four entries. Nothing checks that a subfolder exists, and equal bases are not
     * merged.
     */
    private static List<String> listRecordPaths(String subPath) {
        String suffix = RECORD_SPACE_BASE + subPath;
        List<String> paths = new ArrayList<>();

        String[] primaryPaths = StoragePaths.getPaths(AppContextHolder.getContext());
        for (String base : primaryPaths) {
            if (base != null) {
                paths.add(base + suffix);
            }
        }

        String[] extraPaths = StoragePaths.getRecordPaths(AppContextHolder.getContext());
        for (String base : extraPaths) {
            if (base != null) {
                paths.add(base + suffix);
            }
        }
        return paths;
    }

    /**
     * Only the removable record bases from StoragePaths.getRecordPaths, so at most two entries.
     */
    private static List<String> listSecondaryRecordPaths(String subPath) {
        String suffix = RECORD_SPACE_BASE + subPath;
        List<String> paths = new ArrayList<>();
        for (String base : StoragePaths.getRecordPaths(AppContextHolder.getContext())) {
            if (base != null) {
                paths.add(base + suffix);
            }
        }
        return paths;
    }

    /**
     * Only the primary bases from StoragePaths.getPaths, so at most two entries.
     */
    private static List<String> listPrimaryRecordPaths(String subPath) {
        String suffix = RECORD_SPACE_BASE + subPath;
        List<String> paths = new ArrayList<>();
        for (String base : StoragePaths.getPaths(AppContextHolder.getContext())) {
            if (base != null) {
                paths.add(base + suffix);
            }
        }
        return paths;
    }

    /**
     * In secondary mode a validated removable path wins. If none validates, level 0 is persisted
     * so later calls skip the removable lookup, and this call falls through to the primary path,
     * which can still be null.
     */
    private static String currentBasePath() {
        if (isSecondaryMode()) {
            String recordPath = StoragePaths.getRecordPath(AppContextHolder.getContext());
            if (!TextUtils.isEmpty(recordPath)) {
                return recordPath;
            }
            DurecConfig.getInstance(AppContextHolder.getContext()).setAutoRecordLevel(0);
        }
        return StoragePaths.getPrimaryPath(AppContextHolder.getContext());
    }

    /**
     * Goes through getStorageMode, so the check itself may reset the stored level to 0.
     */
    private static boolean isSecondaryMode() {
        return getStorageMode() == 1;
    }

    /**
     * Level 1 means secondary storage. The stored level is returned unchanged unless it is 1,
     * the storage permission is held, the mode is not locked and no removable volume root validates. Only then is it
     * persisted as 0.
     */
    public static int getStorageMode() {
        Context ctx = AppContextHolder.getContext();
        int level = DurecConfig.getInstance(ctx).getAutoRecordLevel();
        // Short-circuit order matters: the permission lookup and the write probe in
        // isRecordPathAvailable run only when the level is 1, and the probe, which creates a
        // directory on disk, runs last.
        if (
                        level != 1 ||
                        !AndPermission.hasPermission(ctx, Permissions.PermissionGroups.storage) ||
                        PermissionPrefs.getInstance(ctx).isStorageModeLocked() ||
                        StoragePaths.isRecordPathAvailable(ctx)
        ) {
            return level;
        }
        // Secondary storage is selected but no longer usable: fall back to primary.
        DurecConfig.getInstance(ctx).setAutoRecordLevel(0);
        return 0;
    }

    /**
     * Bytes free on the storage the current mode selects; 0 when no root is found.
     */
    public static long getUsableSpace() {
        return isSecondaryMode() ? getSecondaryUsableSpace() : getPrimaryUsableSpace();
    }

    /**
     * Inserted between every base path and category subpath.
     */
    private static final String RECORD_SPACE_BASE = "/recordSpace";

    public static long getPrimaryUsableSpace() {
        return StoragePaths.getPrimaryUsableSpace(AppContextHolder.getContext());
    }

    public static long getSecondaryUsableSpace() {
        return StoragePaths.getSecondaryUsableSpace(AppContextHolder.getContext());
    }

    public static long getTotalSpace() {
        return isSecondaryMode()
                ? StoragePaths.getSecondaryTotalSpace(AppContextHolder.getContext())
                : StoragePaths.getPrimaryTotalSpace(AppContextHolder.getContext());
    }

    /**
     * getPaths lists the folder on each known base for scanning, while getPath resolves and
     * ensures it on the current base only.
     */
    public static class ReverseSpace {
        public static List<String> getPaths() {
            return listRecordPaths("/.Reverse");
        }

        public static String getPath() {
            return resolveRecordPath("/.Reverse");
        }
    }

    /**
     * Has only the list form, so no directory is created through this class.
     */
    public static class ProductionVideoSpace {
        public static List<String> getPaths() {
            return listRecordPaths("/ProductionVideo");
        }
    }

    public static class BackgroundPictureSpace {
        public static List<String> getPaths() {
            return listRecordPaths("/BackgroundPicture");
        }

        public static String getPath() {
            return resolveRecordPath("/BackgroundPicture");
        }
    }

    public static class AudioDownloadSpace {
        public static List<String> getPaths() {
            return listRecordPaths("/AudioDownload");
        }

        public static String getPath() {
            return resolveRecordPath("/AudioDownload");
        }
    }

    public static class FontSpace {
        public static List<String> getPaths() {
            return listRecordPaths("/Font");
        }

        public static String getPath() {
            return resolveRecordPath("/Font");
        }
    }

    public static class RecordMasterSpace {
        public static List<String> getEditSpacePaths() {
            return listRecordPaths("/RecordEditSpace");
        }

        public static List<String> getScreenshotPaths() {
            return listRecordPaths("/RecordMasterScreenshots");
        }

        public static String getScreenshotPath() {
            return resolveRecordPath("/RecordMasterScreenshots");
        }

        public static List<String> getGifPaths() {
            return listRecordPaths("/GIF");
        }
    }

    public static class VideoEditSpace {
        public static List<String> getVideoEditPaths() {
            return listRecordPaths("/VideoEditSpace");
        }

        public static String getVideoEditPath() {
            return resolveRecordPath("/VideoEditSpace");
        }

        /**
         * An empty subpath makes the root variants point at the recordSpace folder itself on each
         * base.
         */
        public static List<String> getRootPaths() {
            return listRecordPaths("");
        }

        public static List<String> getSecondaryRootPaths() {
            return listSecondaryRecordPaths("");
        }

        public static List<String> getPrimaryRootPaths() {
            return listPrimaryRecordPaths("");
        }

        public static String getRootPath() {
            return resolveRecordPath("");
        }

        public static List<String> getRepairedPaths() {
            return listRecordPaths("/Repaired");
        }

        public static String getRepairedPath() {
            return resolveRecordPath("/Repaired");
        }

        public static List<String> getCompressPaths() {
            return listRecordPaths("/Compress");
        }

        public static String getCompressPath() {
            return resolveRecordPath("/Compress");
        }
    }
}
