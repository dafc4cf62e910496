/*
 * Finds a primary storage root and a removable storage root and caches them in four static fields
 * shared by every caller until reset clears them. The primary side tries the external storage
 * directory, then the app's emulated Movies folder. The record side tries the first removable
 * volume root, then the app's removable Movies folder. getPaths and getRecordPaths accept any
 * mounted directory, whereas getRecordPath also requires a write probe, and the space queries
 * repeat discovery on each call.
 */
package com.zensavan.j.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zensavan.j.storage.volume.VolumeInfo;
import com.zensavan.j.storage.volume.VolumeManager;

import java.io.File;
import java.util.List;

public class StoragePaths {
    /**
     * Cached roots, where null or empty means not found yet; each getter decides which slots it
     * fills.
     */
    private static String primaryPath;
    private static String secondaryPath;
    private static String primaryRecordPath;
    private static String secondaryRecordPath;

    /**
     * Returns the cached primary root if set. Otherwise it caches a mounted primary root, or else
     * caches a mounted emulated Movies folder in secondaryPath, which is not read here, so the
     * next call searches again.
     */
    public static String getPrimaryPath(Context ctx) {
        String result;
        if (!TextUtils.isEmpty(primaryPath)) {
            return primaryPath;
        }
        result = findPrimaryStorage(ctx);
        if (isMounted(result)) {
            primaryPath = result;
            return result;
        }
        result = findSecondaryStorage(ctx);
        if (isMounted(result)) {
            secondaryPath = result;
            return result;
        }
        return null;
    }

    /**
     * Fills only empty slots, writing null when the found directory is not mounted, and returns a
     * filled slot without a new mount check. The array always has two entries, either of which may
     * be null.
     */
    public static String[] getPaths(Context ctx) {
        String result;
        if (TextUtils.isEmpty(primaryPath)) {
            result = findPrimaryStorage(ctx);
            if (isMounted(result)) {
                primaryPath = result;
            } else {
                primaryPath = null;
            }
        }
        if (TextUtils.isEmpty(secondaryPath)) {
            result = findSecondaryStorage(ctx);
            if (isMounted(result)) {
                secondaryPath = result;
            } else {
                secondaryPath = null;
            }
        }
        return new String[]{primaryPath, secondaryPath};
    }

    /**
     * Null when the external storage directory does not exist. If that directory is removable and
     * not emulated, an emulated volume root is used instead, and any exception counts as not
     * removable.
     */
    private static String findPrimaryStorage(Context ctx) {
        String path;
        File externalDir = Environment.getExternalStorageDirectory();
        if (!externalDir.exists()) {
            return null;
        }
        boolean removable = false;
        try {
            if (!Environment.isExternalStorageEmulated(externalDir) && Environment.isExternalStorageRemovable(externalDir)) {
                removable = true;
            }
        } catch (Exception e) {
            removable = false;
        }
        if (removable) {
            VolumeManager vm = VolumeManager.create(ctx);
            List<VolumeInfo> volumes = vm.getVolumes();
            path = null;
            for (VolumeInfo vol : volumes) {
                // No break here, so the last emulated volume wins, unlike findRemovableVolumePath,
                // which takes the first removable one.
                if (vol.isEmulated()) {
                    path = vol.getPath();
                }
            }
        } else {
            path = externalDir.getAbsolutePath();
        }
        return path;
    }

    /**
     * getExternalFilesDirs returns one entry per volume and may hold null for an unavailable one;
     * the first existing emulated entry wins.
     */
    private static String findSecondaryStorage(Context ctx) {
        File[] moviesDirs = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        if (moviesDirs == null) {
            return null;
        }
        for (File dir : moviesDirs) {
            if (dir != null && dir.exists()) {
                try {
                    if (Environment.isExternalStorageEmulated(dir)) {
                        return dir.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Lookup order is the cached volume root, revalidated; then a fresh removable volume root,
     * cached on success; then the removable Movies folder, cached in secondaryRecordPath. Each
     * step must pass the mount check and write probe, and the result is null when all fail.
     */
    public static String getRecordPath(Context ctx) {
        String recordPath;
        String path;
        if (!TextUtils.isEmpty(primaryRecordPath)) {
            path = validatePath(primaryRecordPath);
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        recordPath = validatePath(findRemovableVolumePath(ctx));
        if (!TextUtils.isEmpty(recordPath)) {
            primaryRecordPath = recordPath;
            return recordPath;
        }
        path = validatePath(findRemovableMoviesPath(ctx));
        if (!TextUtils.isEmpty(path)) {
            secondaryRecordPath = path;
        }
        return path;
    }

    /**
     * Mirrors getPaths for removable storage: mount check only, no write probe, and cached slots
     * are returned as they are.
     */
    public static String[] getRecordPaths(Context ctx) {
        String result;
        if (TextUtils.isEmpty(primaryRecordPath)) {
            result = findRemovableVolumePath(ctx);
            if (isMounted(result)) {
                primaryRecordPath = result;
            } else {
                primaryRecordPath = null;
            }
        }
        if (TextUtils.isEmpty(secondaryRecordPath)) {
            result = findRemovableMoviesPath(ctx);
            if (isMounted(result)) {
                secondaryRecordPath = result;
            } else {
                secondaryRecordPath = null;
            }
        }
        return new String[]{primaryRecordPath, secondaryRecordPath};
    }

    /**
     * Takes the first volume whose root exists and is removable, with no mount check. Below API
     * 23, an empty result falls back to the SECONDARY_STORAGE environment variable, which may be
     * unset and so null.
     */
    public static String findRemovableVolumePath(Context ctx) {
        String path = null;
        VolumeManager vm = VolumeManager.create(ctx);
        List<VolumeInfo> volumes = vm.getVolumes();
        for (VolumeInfo vol : volumes) {
            if (vol.isRemovable()) {
                path = vol.getPath();
                break;
            }
        }
        if (TextUtils.isEmpty(path) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            path = System.getenv("SECONDARY_STORAGE");
        }
        return path;
    }

    private static String findRemovableMoviesPath(Context ctx) {
        File[] moviesDirs = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        if (moviesDirs == null) {
            return null;
        }
        for (File dir : moviesDirs) {
            if (dir != null && dir.exists()) {
                try {
                    if (Environment.isExternalStorageRemovable(dir)) {
                        return dir.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    /**
     * Only the removable volume root is tried here, not the Movies fallback, and it must pass the
     * mount check and write probe.
     */
    public static boolean isRecordPathAvailable(Context ctx) {
        String path = findRemovableVolumePath(ctx);
        return validatePath(path) != null;
    }

    /**
     * Ignores the cache and re-runs discovery, and neither root is checked for mounting; 0 when no
     * root is found.
     */
    public static long getPrimaryUsableSpace(Context ctx) {
        String pathStr = findPrimaryStorage(ctx);
        if (pathStr != null) {
            return getUsableSpace(new File(pathStr));
        }
        pathStr = findSecondaryStorage(ctx);
        if (pathStr != null) {
            return getUsableSpace(new File(pathStr));
        }
        return 0;
    }

    /**
     * Unlike the primary variant, each candidate must be mounted; 0 when neither is.
     */
    public static long getSecondaryUsableSpace(Context ctx) {
        String pathStr = findRemovableVolumePath(ctx);
        if (pathStr != null && isMounted(pathStr)) {
            return getUsableSpace(new File(pathStr));
        }
        pathStr = findRemovableMoviesPath(ctx);
        if (pathStr != null && isMounted(pathStr)) {
            return getUsableSpace(new File(pathStr));
        }
        return 0;
    }

    public static long getUsableSpace(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        return file.getUsableSpace();
    }

    public static long getPrimaryTotalSpace(Context ctx) {
        String pathStr = findPrimaryStorage(ctx);
        if (pathStr != null) {
            return getTotalSpace(new File(pathStr));
        }
        pathStr = findSecondaryStorage(ctx);
        if (pathStr != null) {
            return getTotalSpace(new File(pathStr));
        }
        return 0;
    }

    public static long getSecondaryTotalSpace(Context ctx) {
        String pathStr = findRemovableVolumePath(ctx);
        if (pathStr != null && isMounted(pathStr)) {
            return getTotalSpace(new File(pathStr));
        }
        pathStr = findRemovableMoviesPath(ctx);
        if (pathStr != null && isMounted(pathStr)) {
            return getTotalSpace(new File(pathStr));
        }
        return 0;
    }

    public static long getTotalSpace(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        return file.getTotalSpace();
    }

    /**
     * Returns the path unchanged only when it is a mounted directory that passes the write probe,
     * so the result is either null or non-empty.
     */
    public static String validatePath(String path) {
        if (path == null) {
            return null;
        }
        if (isMounted(path) && isWritableDirectory(path)) {
            return path;
        }
        return null;
    }

    public static boolean isMounted(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        String state;
        // Throwable is caught so that a missing File overload of getExternalStorageState on older
        // platforms also lands here. Only the default external directory can then be judged, and
        // any other path counts as unmounted.
        try {
            state = Environment.getExternalStorageState(dir);
        } catch (Throwable th) {
            String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (TextUtils.equals(defaultPath, path)) {
                state = Environment.getExternalStorageState();
            } else {
                state = "unmounted";
            }
        }
        return "mounted".equals(state);
    }

    /**
     * Beyond canWrite, a temporary directory must actually be created and then removed.
     */
    public static boolean isWritableDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
            return false;
        }
        // Probe writability by creating and removing a temporary directory.
        String suffix = ".tmp" + System.currentTimeMillis();
        File testDir = new File(path + File.separator + suffix);
        // Appends "1" until the name is unused, e.g. ".tmpT" becomes ".tmpT1", then ".tmpT11".
        while (testDir.exists()) {
            String testPath = testDir.getAbsolutePath();
            testDir = new File(testPath + "1");
        }
        if (testDir.mkdirs()) {
            testDir.delete();
            return true;
        }
        return false;
    }

    /**
     * Clears every cache so that getPaths, getRecordPaths and getPrimaryPath search again instead
     * of returning filled slots.
     */
    public static void reset() {
        primaryPath = null;
        secondaryPath = null;
        primaryRecordPath = null;
        secondaryRecordPath = null;
    }
}
