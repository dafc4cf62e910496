/*
 * Holds a whole merge project: the ordered clip items plus project-wide subtitle, picture, music,
 * watermark, ad and canvas settings. copy() and update() build snapshots with new item and snippet
 * objects, and equals() compares two snapshots field by field. Items are found by a uniqueId drawn
 * from a static counter, which copies keep, so an item edited in a copy can be written back with
 * updateItem(). getTargetItem() picks the clip that decideInitialItemForCanvasInfo() passes to the
 * canvas settings.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.model;

import com.zensavan.videoandsetting.videos.merge.functions.ad.model.AdsInfo;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model.MergeCanvasInfo;
import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.EqualsUtil;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.watermark.model.WaterMarkInfo;

import java.util.ArrayList;
import java.util.List;

public class MergeUnit {
    /**
     * Shared by every unit in the process and never reset by this class;
     * generateMergeItemUniqueId() returns the value and then advances it, so ids start at 0 and
     * rise by one per call.
     */
    private static long sMergeItemUniqueId = 0;
    public List<MergeItem> mergeItems = new ArrayList<>();
    public List<SubtitleSnippetInfo> subtitleSnippetInfos = new ArrayList<>();
    public List<PictureSnippetInfo> pictureInfos = new ArrayList<>();

    public List<MusicSnippetInfo> musicInfos = new ArrayList<>();
    public WaterMarkInfo waterMarkInfo;
    public AdsInfo adsInfo;
    /**
     * Created with the unit and only ever updated in place, which lets update() call
     * canvasInfo.update() without a null check.
     */
    private MergeCanvasInfo canvasInfo = new MergeCanvasInfo();

    /**
     * Bit flags built by getIntroOutroFlag(): outro is bit 0 (1), intro is bit 4 (16), so BOTH
     * equals 17.
     */
    public static final int INTRO_OUTRO_NONE = 0;
    public static final int INTRO_OUTRO_OUTRO = 1;
    public static final int INTRO_OUTRO_INTRO = 1 << 4;
    public static final int INTRO_OUTRO_BOTH = INTRO_OUTRO_OUTRO | INTRO_OUTRO_INTRO;

    public MergeUnit() {
        waterMarkInfo = new WaterMarkInfo();
    }

    public MergeCanvasInfo getCanvasInfo() {
        return canvasInfo;
    }

    public void decideInitialItemForCanvasInfo() {
        canvasInfo.setDecideItem(getTargetItem());
    }

    public static long generateMergeItemUniqueId() {
        return sMergeItemUniqueId++;
    }

    public MergeUnit copy() {
        MergeUnit mergeUnit = new MergeUnit();
        mergeUnit.update(this);
        return mergeUnit;
    }

    /**
     * The static id counter plays no part; only the four lists and the watermark, ad and canvas
     * infos are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MergeUnit)) {
            return false;
        } else {
            MergeUnit other = (MergeUnit) o;
            return EqualsUtil.listEquals(this.mergeItems, other.mergeItems)
                    && EqualsUtil.listEquals(this.subtitleSnippetInfos, other.subtitleSnippetInfos)
                    && EqualsUtil.listEquals(this.pictureInfos, other.pictureInfos)
                    && EqualsUtil.listEquals(this.musicInfos, other.musicInfos)
                    && EqualsUtil.objectEquals(this.waterMarkInfo, other.waterMarkInfo)
                    && EqualsUtil.objectEquals(this.adsInfo, other.adsInfo)
                    && EqualsUtil.objectEquals(this.canvasInfo, other.canvasInfo)
                    ;
        }
    }

    /**
     * Replaces this unit's contents with other's; the self check keeps the clear() calls from
     * emptying the lists being read. Items go through MergeItem.copy(), snippets become new
     * instances filled by update(), and the watermark and ad infos are reused, created or set to
     * null to match other.
     */
    public void update(MergeUnit other) {
        if (other == null || other == this) {
            return;
        }
        this.mergeItems.clear();
        for (MergeItem mergeItem : other.mergeItems) {
            this.mergeItems.add(mergeItem.copy());
        }
        this.subtitleSnippetInfos.clear();
        for (SubtitleSnippetInfo p : other.subtitleSnippetInfos) {
            SubtitleSnippetInfo subtitleSnippetInfo = new SubtitleSnippetInfo();
            subtitleSnippetInfo.update(p);
            this.subtitleSnippetInfos.add(subtitleSnippetInfo);
        }

        this.pictureInfos.clear();
        for (PictureSnippetInfo p : other.pictureInfos) {
            PictureSnippetInfo pictureInfo = new PictureSnippetInfo();
            pictureInfo.update(p);
            this.pictureInfos.add(pictureInfo);
        }

        this.musicInfos.clear();
        for (MusicSnippetInfo p : other.musicInfos) {
            MusicSnippetInfo musicInfo = new MusicSnippetInfo();
            musicInfo.update(p);
            this.musicInfos.add(musicInfo);
        }
        if (other.waterMarkInfo != null) {
            if (this.waterMarkInfo == null) {
                this.waterMarkInfo = new WaterMarkInfo();
            }
            this.waterMarkInfo.update(other.waterMarkInfo);
        } else {
            this.waterMarkInfo = null;
        }
        if (other.adsInfo != null) {
            if (this.adsInfo == null) {
                this.adsInfo = new AdsInfo();
            }
            this.adsInfo.update(other.adsInfo);
        } else {
            this.adsInfo = null;
        }
        this.canvasInfo.update(other.canvasInfo);
    }

    /**
     * Overwrites the first item whose uniqueId matches targetItem's; that item keeps its list
     * position, nothing happens when no id matches, and a null targetItem throws
     * NullPointerException.
     */
    public void updateItem(MergeItem targetItem) {
        for (MergeItem item : mergeItems) {
            if (item.uniqueId == targetItem.uniqueId) {
                item.update(targetItem);
                break;
            }
        }

    }

    /**
     * An item adds either the intro or the outro bit, never both. For example, items [intro,
     * video, outro] give 16 | 1 = 17, equal to INTRO_OUTRO_BOTH.
     */
    public int getIntroOutroFlag() {
        int flag = INTRO_OUTRO_NONE;
        for (MergeItem item : mergeItems) {
            if (item.isIntro()) {
                flag |= INTRO_OUTRO_INTRO;
            } else if (item.isOutro()) {
                flag |= INTRO_OUTRO_OUTRO;
            }
        }
        return flag;
    }

    /**
     * Skips intro and outro items and rates the rest by their translated maximum progress; the
     * longest video wins, and an image is returned only when no video exists. Starting at -1 lets
     * a zero-length item still be chosen, and the strict > keeps the earlier item on a tie.
     * Returns null when the list holds no video or image.
     */
    public MergeItem getTargetItem() {
        MergeItem firstVideo = null;
        MergeItem firstPicture = null;
        long firstVideoDur = -1;
        long firstPictureDur = -1;
        for (MergeItem mergeItem : mergeItems) {
            if (mergeItem.isIntroOrOutro()) {
                continue;
            }
            long maxProgress = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            if (mergeItem.isVideo()) {
                if (maxProgress > firstVideoDur) {
                    firstVideo = mergeItem;
                    firstVideoDur = maxProgress;
                }
            } else if (mergeItem.isImage()) {
                if (maxProgress > firstPictureDur) {
                    firstPicture = mergeItem;
                    firstPictureDur = maxProgress;
                }
            }
        }
        if (firstVideo == null) {
            return firstPicture;
        } else {
            return firstVideo;
        }
    }

    /**
     * Returns false once the user has closed the watermark; otherwise true only if at least one
     * item reports isHasWatermark() as false, so an empty item list gives false.
     */
    public boolean shouldDisplayWatermark() {
        if (waterMarkInfo.userClose) {
            return false;
        }
        boolean haveAddedWatermark = false;
        for (MergeItem i : mergeItems) {
            if (!i.isHasWatermark()) {
                haveAddedWatermark = true;
                break;
            }
        }
        return haveAddedWatermark;
    }

    /**
     * Returns the first item with the given id, or null when none matches.
     */
    public MergeItem getItemById(long uniqueId) {
        MergeItem mergeItem = null;
        for (MergeItem item : mergeItems) {
            if (item.getUniqueId() == uniqueId) {
                mergeItem = item;
                break;
            }
        }
        return mergeItem;
    }
}
