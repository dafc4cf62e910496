/*
 * Holds one picture overlay's placement and timing as public fields. Position and width are
 * fractions of the video frame, and height is derived from width through aspectRatio. startTime
 * and endTime bound when the overlay is shown. update copies every field from another snippet,
 * equals compares every field except id, and toString prints one field per line.
 */
package com.zensavan.videoandsetting.videos.merge.functions.picture.model;

import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

public class PictureSnippetInfo {
    public long id;
    // center x of picture, convert this value to pixel: centerX * videoWidth
    public float centerX;
    /**
     * Vertical counterpart of centerX: multiply by the video height to get pixels.
     */
    public float centerY;
    /**
     * Fraction of the container width; pixel height is derived as pixel width / aspectRatio, e.g.
     * 0.5 of a 1000-pixel view with aspectRatio 2 gives 500 by 250 pixels.
     */
    public float width;
    /**
     * Picture width divided by picture height; it must be non-zero because every derived height
     * divides by it.
     */
    public float aspectRatio;
    public float rotate;
    public String path;
    public String pictureName;
    public int trackIndex; // track index of this picture snippet
    public long startTime; // start time of this picture snippet in merge unit
    public long endTime; // end time of this picture snippet in merge unit

    /**
     * Copies id as well, so afterwards this snippet also equals the source under equals.
     */
    public void update(PictureSnippetInfo snippet) {
        id = snippet.id;
        centerX = snippet.centerX;
        centerY = snippet.centerY;
        width = snippet.width;
        aspectRatio = snippet.aspectRatio;
        rotate = snippet.rotate;
        path = snippet.path;
        pictureName = snippet.pictureName;
        trackIndex = snippet.trackIndex;
        startTime = snippet.startTime;
        endTime = snippet.endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PictureSnippetInfo)) {
            return false;
        }

        PictureSnippetInfo other = (PictureSnippetInfo) o;
        // id is left out of the comparison, so two snippets with different ids but identical
        // content are equal; floats go through EqualsUtil.floatEquals and strings through
        // TextUtils.equals, which treats two nulls as equal.
        boolean isEqual = EqualsUtil.floatEquals(centerX, other.centerX)
                && EqualsUtil.floatEquals(centerY, other.centerY)
                && EqualsUtil.floatEquals(rotate, other.rotate)
                && EqualsUtil.floatEquals(width, other.width)
                && EqualsUtil.floatEquals(aspectRatio, other.aspectRatio)
                && TextUtils.equals(path, other.path)
                && TextUtils.equals(pictureName, other.pictureName)
                && trackIndex == other.trackIndex
                && startTime == other.startTime
                && endTime == other.endTime;
        return isEqual;
    }

    @Override
    public String toString() {
        return "id:" + id +
                "\ncenterX:" + centerX +
                "\ncenterY:" + centerY +
                "\nwidth:" + width +
                "\naspectRatio:" + aspectRatio +
                "\nrotate:" + rotate +
                "\npath:" + path +
                "\npictureName:" + pictureName +
                "\ntrackIndex:" + trackIndex +
                "\nstartTime:" + startTime +
                "\nendTime:" + endTime + "\n";
    }

}
