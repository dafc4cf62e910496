/*
 * Gathers file helpers for an Android app. They delete files and folders while keeping the
 * MediaStore in step, register media under the app's storage roots, and read video duration, size
 * and frames through MediaMetadataRetriever. They also read EXIF rotation, rename files and read
 * asset text. Most helpers swallow errors and return a neutral value (false, 0, null or a 0x0
 * size) instead of throwing. Media-index updates go through scanFiles and UriUtils, which use the
 * application context from AppContextHolder.
 */
package com.zensavan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zensavan.j.storage.RecordSpace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common file utilities
 */
public class FileUtils {
    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * Deletes depth-first, children before their folder. The folder is removed only if every child
     * was deleted first. A path that does not exist counts as success.
     */
    public static boolean deleteFile(File file, boolean updateMediaStore) {
        boolean deleted;
        if (file.exists()) {
            if (file.isFile()) {
                deleted = file.delete();
                if (updateMediaStore) {
                    // Removes the MediaStore entry first, then rescans the path so the scanner
                    // drops any remaining index entry for the deleted file.
                    UriUtils.removeFromMediaStore(AppContextHolder.getContext(), file.getAbsolutePath());
                    FileUtils.scanFile(file.getAbsolutePath());
                }
            } else {
                if (file.isDirectory()) {
                    deleted = true;
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (int i = 0; i < listFiles.length; i++) {
                            // Stops at the first child that cannot be deleted, so the later
                            // siblings and the folder itself are left in place.
                            deleted = deleteFile(listFiles[i], updateMediaStore);
                            if (!deleted) {
                                break;
                            }
                        }
                    }
                    if (deleted) {
                        deleted = file.delete();
                        if (updateMediaStore) {
                            UriUtils.removeFromMediaStore(AppContextHolder.getContext(), file.getAbsolutePath());
                            FileUtils.scanFile(file.getAbsolutePath());
                        }
                        return deleted;
                    }
                }
                // Reached when a child failed to delete or the path is neither a regular file nor
                // a directory.
                deleted = false;
            }
        } else {
            RecorderLog.logInfo("FileHelper", "Cannot delete " + file.getAbsolutePath() + ", which not found");
            // Deleting a missing file counts as success, so deleting the same path twice does not
            // report an error.
            deleted = true;
        }
        return deleted;
    }


    /**
     * Returns at once; the walk and the MediaStore inserts run on a separate thread named
     * "ScanFile".
     */
    public static void scanStorage(final Context context) {
        Thread thread = new Thread(() -> scanDirectories(context), "ScanFile");
        thread.start();
    }

    private static void scanDirectories(Context context) {
        List<String> localPaths = RecordSpace.VideoEditSpace.getSecondaryRootPaths();
        for (String path : localPaths) {
            if (path == null) {
                continue;
            }
            // The extension checks below are case-insensitive, but listMediaFiles only returns
            // names ending in lowercase ".mp4" or ".jpg".
            List<String> localFilePaths = listMediaFiles(path);
            for (String filePath : localFilePaths) {
                if (filePath.toLowerCase().endsWith(".png") ||
                        filePath.toLowerCase().endsWith(".jpeg") ||
                        filePath.toLowerCase().endsWith(".jpg")) {
                    UriUtils.insertImage(context, filePath);
                } else if (filePath.toLowerCase().endsWith(".mp4")) {
                    long duration = getVideoDuration(filePath);
                    // If reading metadata fails, the video is still inserted, with duration 0 and
                    // size 0x0.
                    Size size = getVideoSize(filePath);
                    UriUtils.insertVideo(context, filePath, duration, size.getWidth(), size.getHeight());
                }
            }
        }
    }

    /**
     * Recurses into every subfolder and collects absolute paths. A missing, unreadable or empty
     * folder gives an empty list, because listFiles returns null or no entries.
     */
    private static List<String> listMediaFiles(String folder) {
        File file = new File(folder);
        File[] files = file.listFiles();
        List<String> videoPaths = new ArrayList<>();
        if (files == null || files.length <= 0) {
            return videoPaths;
        }
        for (File value : files) {
            if (value.isDirectory()) {
                List<String> tempPaths = listMediaFiles(value.getAbsolutePath());
                videoPaths.addAll(tempPaths);
            } else {
                if (value.getName().endsWith(".mp4") || value.getName().endsWith(".jpg")) {
                    videoPaths.add(value.getAbsolutePath());
                }
            }
        }
        return videoPaths;
    }

    public static boolean fileExists(String path) {
        // A null or empty path returns false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean ensureDirectory(String path) {
        try {
            File file = new File(path);
            // A regular file sitting at the target path is deleted so that the directory can be
            // created in its place.
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }

            if (!file.exists()) {
                file.mkdirs();

                // Creates a hidden ".temp" placeholder and scans it so the new folder shows up in
                // the media index. Once that scan completes, the placeholder is deleted and
                // rescanned so its own index entry is dropped.
                final File temp = new File(path + "/.temp");
                temp.createNewFile();
                scanFile(temp.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        temp.delete();
                        scanFile(temp.getAbsolutePath());
                    }
                });
            }
            // Returns false only when an exception is thrown. The results of delete, mkdirs and
            // createNewFile are not checked.
            return true;
        } catch (Exception e) {
            RecorderLog.logError("Utilities", "ensureDirectory - " + e);
            return false;
        }
    }

    public static void scanFile(String path) {
        scanFiles(new String[]{path}, null);
    }

    public static void scanFile(String path, MediaScannerConnection.OnScanCompletedListener listener) {
        scanFiles(new String[]{path}, listener);
    }

    public static void scanFiles(String[] paths, MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            // Passing null MIME types lets the scanner infer each type from the file extension.
            // The listener, if given, is called once per path.
            MediaScannerConnection.scanFile(AppContextHolder.getContext(), paths, null, listener);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The time is in microseconds, as MediaMetadataRetriever expects. Any runtime failure returns
     * null, and the retriever is released in every case.
     */
    public static Bitmap getFrameAtTime(String path, long time) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(time);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
                // ignore
            }
        }
    }

    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration is in milliseconds. A missing duration key makes parseLong throw
            // NumberFormatException, which is caught and turned into 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
                // ignore
            }
        }
    }

    public static Size getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Size size = new Size(0, 0);
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // If the rotation key is missing or not a number, parsing throws here and the size
            // stays 0x0.
            int rotation = Integer.parseInt(degree);
            // Width and height are swapped for portrait rotations. For example, a stream stored as
            // 1920x1080 with rotation 90 is reported as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                size.setWidth(Integer.parseInt(height));
                size.setHeight(Integer.parseInt(width));
            } else {
                size.setWidth(Integer.parseInt(width));
                size.setHeight(Integer.parseInt(height));
            }
        } catch (RuntimeException ignored) {
            // ignored
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
                // ignore
            }
        }

        return size;
    }

    public static int getImageRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // Only the three pure rotations are mapped. Mirrored orientations, the default, and
            // files that cannot be read all give 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            // ignore
        }
        return rotation;
    }

    public static boolean renameFile(String src, String dst) {
        File file = new File(src);
        if (file.exists()) {
            boolean success = file.renameTo(new File(dst));
            if (success) {
                // media file scanning
                scanFiles(new String[]{src, dst}, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whatever was read before any IOException, which may be an empty string. The bytes
     * are decoded with the platform default charset.
     */
    public static String readAssetText(Context context, String name) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(context.getAssets().open(name));
            byte[] data = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, so the loop stops there.
            while ((count = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, count);
            }
        } catch (IOException e) {
            Log.e("", "IOException :" + e.getMessage());
        } finally {
            closeQuietly(inputStream);
        }
        return outputStream.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
