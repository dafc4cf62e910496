/*
 * Mutable holder for one caption: its id, position and rotation, text style, time range and track.
 * update copies every field from another instance, sharing the typeface wrapper reference. equals
 * compares every field except id, using EqualsUtil for floats and the typeface. toString prints
 * each field on its own line and leaves out the typeface.
 */
package com.zensavan.videoandsetting.videos.merge.functions.caption.model;

import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.font.CaptionTypefaceWrapper;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;

/**
 * Description: 字幕信息
 */
public class SubtitleSnippetInfo {
    /**
     * 控制字幕的唯一标志
     */
    public long id;
    /**
     * 用来保存一些实时的状态信息(平移、缩放、旋转信息)
     */
    public float centerX;
    public float centerY;
    public float rotate;
    /**
     * Text style
     */
    public String text;
    public int textColor;
    public float textSize;
    public CaptionTypefaceWrapper typefaceWrapper;
    public long startTime;
    public long endTime;
    /**
     * 字幕轨道标识
     */
    public int trackIndex;

    /**
     * Copies all eleven fields, including id. The typeface wrapper is shared by reference rather
     * than duplicated.
     */
    public void update(SubtitleSnippetInfo info) {
        this.id = info.id;
        this.centerX = info.centerX;
        this.centerY = info.centerY;
        this.rotate = info.rotate;
        this.text = info.text;
        this.textColor = info.textColor;
        this.textSize = info.textSize;
        this.typefaceWrapper = info.typefaceWrapper;
        this.startTime = info.startTime;
        this.endTime = info.endTime;
        this.trackIndex = info.trackIndex;
    }

    /**
     * Two snippets with different ids but the same content are equal. A null or non-matching
     * argument fails the instanceof check and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SubtitleSnippetInfo)) {
            return false;
        }
        SubtitleSnippetInfo infoTo = (SubtitleSnippetInfo) obj;

        return EqualsUtil.floatEquals(this.centerX, infoTo.centerX) &&
                EqualsUtil.floatEquals(this.centerY, infoTo.centerY) &&
                EqualsUtil.floatEquals(this.rotate, infoTo.rotate) &&
                TextUtils.equals(this.text, infoTo.text) &&
                this.textColor == infoTo.textColor &&
                EqualsUtil.floatEquals(this.textSize, infoTo.textSize) &&
                this.startTime == infoTo.startTime &&
                this.endTime == infoTo.endTime &&
                EqualsUtil.typefaceEquals(this.typefaceWrapper, infoTo.typefaceWrapper) &&
                this.trackIndex == infoTo.trackIndex;
    }

    @Override
    public String toString() {
        // The typeface wrapper is not included in this text.
        return "id:" + id + "\n" +
                "centerX:" + centerX + "\n" +
                "centerY:" + centerY + "\n" +
                "rotate:" + rotate + "\n" +
                "text:" + text + "\n" +
                "textColor:" + textColor + "\n" +
                "textSize:" + textSize + "\n" +
                "startTime:" + startTime + "\n" +
                "endTime:" + endTime + "\n" +
                "trackIndex:" + trackIndex + "\n";
    }
}
