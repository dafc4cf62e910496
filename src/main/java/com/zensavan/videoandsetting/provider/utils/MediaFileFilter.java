/*
 * Decides which entries of a directory listing to keep: readable, non-hidden files whose
 * lowercased extension is in a list chosen by the media type, plus every readable, non-hidden
 * directory except lost+found. The constructor fills the extension list once and accept only reads
 * it.
 */
package com.zensavan.videoandsetting.provider.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class MediaFileFilter implements FileFilter {
    public static final int TYPE_FILTER_IMAGE = 1;
    public static final int TYPE_FILTER_VIDEO = 0;

    private static final String[] VIDEO_ACCEPT = {"mp4"};
    private static final String[] IMAGE_ACCEPT = {"jpg",
            "png","gif"};
    private ArrayList<String> mAcceptType;

    /**
     * A type other than the two constants leaves the list empty, so no file passes, though
     * directories still do.
     */
    public MediaFileFilter(int type) {
        if (mAcceptType == null) {
            mAcceptType = new ArrayList<String>();
        }
        if (type == TYPE_FILTER_VIDEO) {
            Collections.addAll(mAcceptType, VIDEO_ACCEPT);
        } else if (type == TYPE_FILTER_IMAGE) {
            Collections.addAll(mAcceptType, IMAGE_ACCEPT);
        }
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() && "lost+found".equals(file.getName())) {
            return false;
        }

        if (file.getName().startsWith(".")) {
            return false;
        }

        if (!file.canRead()) {
            return false;
        }

        if (file.isFile()) {
            String fileName = file.getName();
            // The extension is the text after the last dot, lowercased, so "Clip.MP4" gives "mp4";
            // with no dot lastIndexOf returns -1 and the whole name is used, so "clip" gives
            // "clip".
            final String dataType = fileName.substring(Math.min(fileName.length(), fileName.lastIndexOf('.') + 1))
                    .toLowerCase();
            // very small gif files are skipped
            if (dataType.contains("gif") && file.length() <= 1024) {
                return false;
            }
            return mAcceptType.contains(dataType);
        }
        return true;
    }
}
