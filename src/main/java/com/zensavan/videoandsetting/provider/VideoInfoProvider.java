/*
 * Builds a VideoInfo from a video's MediaEntity, resolving the entity first when only a path is
 * given. Stored fields such as time, duration, watermark and ad data are copied across. File name,
 * title and size are read from disk at call time, and the classification comes from the parent
 * folder's name.
 */
package com.zensavan.videoandsetting.provider;

import android.content.Context;
import android.text.TextUtils;

import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;

import java.io.File;

public class VideoInfoProvider {
    /**
     * Returns null when getVideoEntity finds no file; the entity may come from MediaPersistence or
     * be freshly built from the media store.
     */
    public static VideoInfo getVideoInfo(Context context, String path) {
        MediaEntity mediaEntity = MediaEntityProvider.getVideoEntity(context, new File(path));
        if (mediaEntity == null) {
            return null;
        }

        return getVideoInfo(mediaEntity);
    }

    public static VideoInfo getVideoInfo(MediaEntity mediaEntity) {
        String path = mediaEntity.getPath();
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        String fileName = file.getName();
        // A name without an extension is its own title
        int dotIndex = fileName.lastIndexOf(".");
        // lastIndexOf removes only the last suffix, so clip.v2.mp4 gives clip.v2, and a name
        // starting with its only dot, such as .tmp, gives an empty title.
        String fileTitle = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setPath(path);
        videoInfo.setFileName(fileName);
        videoInfo.setFileTitle(fileTitle);
        videoInfo.setDurationMs(mediaEntity.getDurationMs());
        videoInfo.setFileSize(file.length());
        videoInfo.setCreateTime(mediaEntity.getCreateTime());
        videoInfo.setWatermark(mediaEntity.isWatermark());
        // Only a file whose folder is named Repaired turns this to true below.
        videoInfo.setRepaired(false);

        File parentFile = file.getParentFile();
        String collectionName = parentFile == null ? "" : parentFile.getName();
        videoInfo.setBusinessAttribute(mediaEntity.getBusinessAttribute());
        videoInfo.setAdSetId(mediaEntity.getAdSetId());
        videoInfo.setAdId(mediaEntity.getAdId());
        videoInfo.setAdName(mediaEntity.getAdName());
        videoInfo.setAdDesc(mediaEntity.getAdDesc());
        videoInfo.setSubmittedPromoteUrl(mediaEntity.isSubmittedPromoteUrl());
        // The folder match is exact and case-sensitive. recordSpace and Repaired map to
        // VIDEO_CLASSIFY_ORIGIN, and VideoEditSpace maps to VIDEO_CLASSIFY_EDIT. Any other folder
        // leaves classify at 0, the value of VIDEO_CLASSIFY_ALL.
        if (TextUtils.equals(File.separator + collectionName, "/recordSpace")) {
            videoInfo.setClassify(VideoInfo.VIDEO_CLASSIFY_ORIGIN);
        } else if (TextUtils.equals(File.separator + collectionName, "/VideoEditSpace")) {
            videoInfo.setClassify(VideoInfo.VIDEO_CLASSIFY_EDIT);
        } else if (TextUtils.equals(File.separator + collectionName, "/Repaired")) {
            videoInfo.setClassify(VideoInfo.VIDEO_CLASSIFY_ORIGIN);
            videoInfo.setRepaired(true);
        }

        return videoInfo;
    }
}
