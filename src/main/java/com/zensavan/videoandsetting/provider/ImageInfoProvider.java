/*
 * Copies a media record's path and creation time into a new ImageInfo, then tags it by the name of
 * the folder that directly holds the file.
 */
package com.zensavan.videoandsetting.provider;

import android.text.TextUtils;

import com.zensavan.videoandsetting.provider.entity.ImageInfo;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;

import java.io.File;

public class ImageInfoProvider {
    public static ImageInfo getImageInfo(MediaEntity mediaEntity) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPath(mediaEntity.getPath());
        imageInfo.setCreateTime(mediaEntity.getCreateTime());

        File file = new File(mediaEntity.getPath());
        File parentFile = file.getParentFile();
        String collectionName = parentFile == null ? "" : parentFile.getName();
        // Matching is exact and case-sensitive on the separator plus the folder name, so
        // /a/GIF/x.gif gives GIF; any other folder, or a file with no parent, leaves the type as
        // ImageInfo sets it.
        if (TextUtils.equals(File.separator + collectionName, "/RecordMasterScreenshots")) {
            imageInfo.setType(ImageInfo.Type.ORIGIN);
        } else if (TextUtils.equals(File.separator + collectionName, "/RecordEditSpace")) {
            imageInfo.setType(ImageInfo.Type.EDIT);
        } else if (TextUtils.equals(File.separator + collectionName, "/GIF")) {
            imageInfo.setType(ImageInfo.Type.GIF);
        }

        return imageInfo;
    }
}
