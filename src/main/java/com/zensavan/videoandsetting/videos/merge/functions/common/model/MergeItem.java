/*
 * Describes one clip of a merge project: a video, image, intro or outro source with its size,
 * duration, trim range, volume and per-clip edit settings such as crop, rotation, background,
 * frame, filter, speed and mosaic segments. copy() runs update() on a fresh item, so a snapshot
 * can be edited on its own and later compared with equals(). compareTo() orders items only by
 * sortId, so with the INTRO, NORMAL and OUTRO sort ids a sort places -1 before 0 before 1.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.model;

import android.text.TextUtils;

import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.model.BgImageInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.crop.model.CropInfo;
import com.zensavan.videoandsetting.videos.merge.functions.filter.model.FilterInfo;
import com.zensavan.videoandsetting.videos.merge.functions.frame.FrameViewItem;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.model.RotationInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.trim.model.TrimInfo;

import java.util.ArrayList;
import java.util.List;

public class MergeItem implements Comparable<MergeItem> {


    /**
     * Identity used to find this item among its unit's items; update() carries it over, so a copy
     * keeps the same id as its source.
     */
    public long uniqueId;
    /**
     * Ordering key read only by compareTo(); the class constants give -1 for intro, 0 for normal
     * and 1 for outro.
     */
    public int sortId = NORMAL_SORT_ID;
    /**
     * Holds one of the TYPE_ strings; the is...() checks compare against it, and a null or unknown
     * value makes every one of them return false.
     */
    public String type;
    public String path;
    public int width;
    public int height;
    private long duration;

    public TrimInfo trimInfo;

    /**
     * Volume multiplier, 1 by default; equals() compares it through EqualsUtil.floatEquals rather
     * than with ==.
     */
    public float audioVolume = 1;
    private boolean hasAudio;
    private boolean hasWatermark;
    private boolean isSplitItem = false;

    public CropInfo cropInfo;
    public RotationInfo rotationInfo;
    public BgImageInfo bgImageInfo;
    public IntroOutroInfo introOutroInfo;
    public FrameViewItem frameItem;
    public FilterInfo filterInfo;

    public List<SpeedSnippetInfo> speedInfos = new ArrayList<>();
    /**
     * Reached from outside only through getMosaicInfoList(), which returns this live list rather
     * than a copy.
     */
    private List<MosaicSnippetInfo> mosaicInfos = new ArrayList<>();

    public static final int NORMAL_SORT_ID = 0;
    public static final int INTRO_SORT_ID = -1;
    public static final int OUTRO_SORT_ID = 1;

    public static final String TYPE_INTRO = "intro";
    public static final String TYPE_OUTRO = "outro";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_IMAGE = "image";

    public static final int TRIM_MODE_NONE = 0;
    /**
     * 保留一部分
     */
    public static final int TRIM_MODE_TRIM = 1;
    /**
     * 去中间
     */
    public static final int TRIM_MODE_RM_MID = 2;

    /**
     * Starts with a non-null trimInfo, which update() and setRangeTime() dereference without a
     * null check.
     */
    public MergeItem() {
        trimInfo = new TrimInfo();
    }

    /**
     * Goes through update(), so the copy holds the same values, uniqueId included, but with its
     * own TrimInfo, new list entries and newly created nested info objects.
     */
    public MergeItem copy() {
        MergeItem item = new MergeItem();
        item.update(this);
        return item;
    }

    /**
     * Overwrites all of this item's state with other's. The self check matters: with other ==
     * this, speedInfos.clear() would empty the very list the loop then reads, wiping the item's
     * speed and mosaic segments.
     */
    public void update(MergeItem other) {
        if (other == null || this == other) {
            return;
        }
        uniqueId = other.uniqueId;
        sortId = other.sortId;
        type = other.type;
        path = other.path;
        width = other.width;
        height = other.height;
        duration = other.duration;
        trimInfo.update(other.trimInfo);
        audioVolume = other.audioVolume;
        hasAudio = other.hasAudio;
        hasWatermark = other.hasWatermark;
        isSplitItem = other.isSplitItem;
        // Cleared before refilling so stale segments do not survive; each source entry becomes a
        // new SpeedSnippetInfo, so the two items never share list entries.
        speedInfos.clear();
        for (SpeedSnippetInfo p : other.speedInfos) {
            SpeedSnippetInfo info = new SpeedSnippetInfo();
            info.update(p);
            speedInfos.add(info);
        }
        mosaicInfos.clear();
        for (MosaicSnippetInfo p : other.mosaicInfos) {
            MosaicSnippetInfo mosaicInfo = new MosaicSnippetInfo();
            mosaicInfo.update(p);
            mosaicInfos.add(mosaicInfo);
        }
        // Each optional info follows one pattern: reuse this item's existing object when present,
        // create one when missing, and set it to null when other has none, so a null in the source
        // always ends as null here.
        if (other.cropInfo != null) {
            if (cropInfo == null) {
                cropInfo = new CropInfo();
            }
            cropInfo.update(other.cropInfo);
        } else {
            cropInfo = null;
        }
        if (other.rotationInfo != null) {
            if (rotationInfo == null) {
                rotationInfo = new RotationInfo();
            }
            rotationInfo.update(other.rotationInfo);
        } else {
            rotationInfo = null;
        }
        if (other.bgImageInfo != null) {
            if (bgImageInfo == null) {
                bgImageInfo = new BgImageInfo();
            }
            bgImageInfo.update(other.bgImageInfo);
        } else {
            bgImageInfo = null;
        }
        if (other.introOutroInfo != null) {
            if (introOutroInfo == null) {
                introOutroInfo = new IntroOutroInfo();
            }
            introOutroInfo.update(other.introOutroInfo);
        } else {
            introOutroInfo = null;
        }

        if (other.frameItem == null) {
            frameItem = null;
        } else {
            if (frameItem == null) {
                frameItem = new FrameViewItem();
            }
            frameItem.update(other.frameItem);
        }
        if (other.filterInfo != null) {
            if (filterInfo == null) {
                filterInfo = new FilterInfo();
            }
            filterInfo.update(other.filterInfo);
        } else {
            filterInfo = null;
        }
    }

    /**
     * Items match only if every listed field matches; sortId and hasAudio are not compared, so
     * items differing only in those count as equal. Nested infos and lists go through EqualsUtil.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MergeItem)) {
            return false;
        } else {
            MergeItem other = (MergeItem) o;
            return this.uniqueId == other.uniqueId
                    && TextUtils.equals(type, other.type)
                    && TextUtils.equals(path, other.path)
                    && this.width == other.width
                    && this.height == other.height
                    && this.duration == other.duration
                    && this.hasWatermark == other.hasWatermark
                    && this.isSplitItem == other.isSplitItem
                    && EqualsUtil.floatEquals(this.audioVolume, other.audioVolume)
                    && EqualsUtil.objectEquals(this.trimInfo, other.trimInfo)
                    && EqualsUtil.listEquals(this.speedInfos, other.speedInfos)
                    && EqualsUtil.listEquals(this.mosaicInfos, other.mosaicInfos)
                    && EqualsUtil.objectEquals(this.cropInfo, other.cropInfo)
                    && EqualsUtil.objectEquals(this.bgImageInfo, other.bgImageInfo)
                    && EqualsUtil.objectEquals(this.rotationInfo, other.rotationInfo)
                    && EqualsUtil.objectEquals(this.introOutroInfo, other.introOutroInfo)
                    && EqualsUtil.objectEquals(this.frameItem, other.frameItem)
                    && EqualsUtil.objectEquals(this.filterInfo, other.filterInfo)
                    ;
        }
    }

    /**
     * Subtracts the sort ids and clamps the result to -1, 0 or 1; for example intro (-1) against
     * outro (1) gives -2, returned as -1, so the intro sorts first.
     */
    @Override
    public int compareTo(MergeItem o) {
        int delta = this.sortId - o.sortId;
        return Math.max(Math.min(delta, 1), -1);
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(type);
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Writes the bounds straight into trimInfo without checking that startTime is not after
     * endTime or that either lies within duration.
     */
    public void setRangeTime(long startTime, long endTime) {
        trimInfo.startTime = startTime;
        trimInfo.endTime = endTime;
    }

    public boolean isIntroOrOutro() {
        return isIntro() || isOutro();
    }

    /**
     * TextUtils.equals accepts a null type and then returns false.
     */
    public boolean isIntro() {
        return TextUtils.equals(TYPE_INTRO, type);
    }

    public boolean isOutro() {
        return TextUtils.equals(TYPE_OUTRO, type);
    }

    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isHasWatermark() {
        return hasWatermark;
    }

    public void setHasWatermark(boolean hasWatermark) {
        this.hasWatermark = hasWatermark;
    }

    public void setSplitItem(boolean splitItem) {
        isSplitItem = splitItem;
    }

    public boolean isSplitItem() {
        return isSplitItem;
    }

    /**
     * Recreates the list if it is null and returns the live list, so a caller's additions and
     * removals change this item directly.
     */
    public List<MosaicSnippetInfo> getMosaicInfoList() {
        if (mosaicInfos == null) {
            mosaicInfos = new ArrayList<>();
        }
        return mosaicInfos;
    }
}
