/*
 * Keeps a merge unit's items and decorations consistent after edits, changing its lists in place.
 * checkAndRemoveIntroOutroItem relies on isNeedDelete, which compares the orientation of the
 * unit's intro or outro items with the canvas orientation from MergeCanvasUtils.getCanvasSize. On
 * a mismatch, every intro or outro item is removed and a toast is shown.
 * adjustCoverAllDecorationRange clips each video's speed snippets to its trim, then clips music,
 * caption and picture snippets to the unit's total duration. adjustMosaicRange clips each item's
 * mosaics to that item's own duration. Any clipped span shorter than 1000 is dropped.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import com.zensavan.R;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.model.MergeCanvasInfo;
import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.trim.model.TrimInfo;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class CollisionSolver {
    /**
     * 横版 竖版冲突 移除主轨上的所有片头和片尾
     */
    public static void checkAndRemoveIntroOutroItem(MergeUnit mMergeUnit) {
        // A zero flag returns before any orientation check, so nothing is removed and no toast is
        // shown.
        if (mMergeUnit.getIntroOutroFlag() == 0) {
            return;
        }

        if (isNeedDelete(mMergeUnit)) {
            // Matches are gathered first and removed after the loop, so mergeItems is not changed
            // while the for-each walks it.
            List<MergeItem> list = new ArrayList<>();
            for (MergeItem item : mMergeUnit.mergeItems) {
                if (item.isIntroOrOutro()) {
                    list.add(item);
                }
            }
            mMergeUnit.mergeItems.removeAll(list);
            ToastUtil.showLongToast(R.string.durec_edit_intro_and_outro_invalid);
        }
    }

    public static boolean isNeedDelete(MergeUnit mMergeUnit) {
        // A boxed Boolean lets null mean that no intro or outro was found. Each match overwrites
        // it, so the last intro or outro in list order decides. Calling this method can change the
        // canvas info, both here and inside getCanvasSize.
        Boolean itemIntroOutroVertical = null;
        for (MergeItem item : mMergeUnit.mergeItems) {
            if (item.isIntro()) {
                itemIntroOutroVertical = item.introOutroInfo.isVertical;
            }
            if (item.isOutro()) {
                itemIntroOutroVertical = item.introOutroInfo.isVertical;
            }
        }

        //无片头片尾
        if (itemIntroOutroVertical == null) {
            return false;
        }

        MergeCanvasInfo canvasInfo = mMergeUnit.getCanvasInfo();
        if (canvasInfo.getDecideItem() != null) {
            // When the decide id no longer resolves to an item in the unit, the decide item is
            // reset to getTargetItem before the canvas size is measured.
            if (mMergeUnit.getItemById(canvasInfo.getDecideId()) == null) {
                //此时的decideId是被删除的那个，通过id标记不起作用，判断为选中了视频
                canvasInfo.setDecideItem(mMergeUnit.getTargetItem());
            }
        }
        Size canvasSize = MergeCanvasUtils.getCanvasSize(mMergeUnit, null);
        // A square canvas counts as vertical because the test is width <= height. The XOR below is
        // true only when the two orientations differ: a vertical intro on a 1080x608 canvas gives
        // true ^ false = true.
        boolean isVideoVertical = canvasSize.getWidth() <= canvasSize.getHeight();

        //片头竖版的情况，视频横版需要删除
        //片头横版的情况，视频竖版需要删除
        return itemIntroOutroVertical ^ isVideoVertical;
    }

    /**
     * 修剪之后，再校正变速、音乐、画中画、字幕的区域。
     */
    public static void adjustCoverAllDecorationRange(MergeUnit mMergeUnit) {
        long durationForOneMergeUnit = 0;
        if (mMergeUnit == null) {
            return;
        }

        for (final MergeItem item : mMergeUnit.mergeItems) {
            if (!item.isVideo()) {
                continue;
            }
            TrimInfo trimInfo = item.trimInfo;
            List<SpeedSnippetInfo> speedInfos = item.speedInfos;
            List<SpeedSnippetInfo> removeSpeedList = new ArrayList<>();
            List<SpeedSnippetInfo> needAddList = new ArrayList<>();
            // TRIM keeps only the range from start to end, so each snippet is intersected with it:
            // 2000–9000 with a trim of 3000–5000 becomes 3000–5000. A snippet wholly outside the
            // trim ends up with end before start, and the under-1000 check removes it.
            if (trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
                for (SpeedSnippetInfo info : speedInfos) {
                    info.startTime = Math.max(info.startTime, trimInfo.startTime);
                    info.endTime = Math.min(info.endTime, trimInfo.endTime);
                    if (info.endTime - info.startTime < 1000) {
                        removeSpeedList.add(info);
                    }
                }
            } else if (trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
                // RM_MID cuts out the range from start to end and keeps the rest. Each snippet
                // falls into one of four cases: no overlap, fully inside the cut, spanning the
                // cut, or partly overlapping it.
                for (SpeedSnippetInfo info : speedInfos) {
                    if (info.startTime >= trimInfo.endTime || info.endTime <= trimInfo.startTime) {
                        continue;
                    } else if (info.startTime >= trimInfo.startTime && info.endTime <= trimInfo.endTime) {
                        // A snippet lying wholly inside the removed range is dropped.
                        removeSpeedList.add(info);
                    } else if (info.startTime <= trimInfo.startTime && info.endTime >= trimInfo.endTime) {
                        // A snippet spanning the cut is replaced by up to two pieces that keep its
                        // speed and get fresh ids. Each piece is kept only if it is at least 1000
                        // long: 1000–10000 with a cut of 4000–6000 gives 1000–4000 and 6000–10000.
                        removeSpeedList.add(info);
                        //需要切分
                        if (trimInfo.startTime - info.startTime >= 1000) {
                            SpeedSnippetInfo snippet = new SpeedSnippetInfo();
                            snippet.id = IDCreator.getId();
                            snippet.startTime = info.startTime;
                            snippet.endTime = trimInfo.startTime;
                            snippet.speed = info.speed;
                            needAddList.add(snippet);
                        }
                        if (info.endTime - trimInfo.endTime >= 1000) {
                            SpeedSnippetInfo snippet = new SpeedSnippetInfo();
                            snippet.id = IDCreator.getId();
                            snippet.startTime = trimInfo.endTime;
                            snippet.endTime = info.endTime;
                            snippet.speed = info.speed;
                            needAddList.add(snippet);
                        }
                    } else {
                        // For a partial overlap, a snippet starting inside the cut moves its start
                        // to the cut end, and otherwise its end moves to the cut start. For
                        // example, 5000–9000 with a cut of 4000–6000 becomes 6000–9000.
                        if (info.startTime > trimInfo.startTime) {
                            info.startTime = trimInfo.endTime;
                        } else {
                            info.endTime = trimInfo.startTime;
                        }
                        if (info.endTime - info.startTime < 1000) {
                            removeSpeedList.add(info);
                        }
                    }
                }
            }
            // Removals and additions run after the loop so speedInfos is not modified while it is
            // iterated.
            speedInfos.removeAll(removeSpeedList);
            speedInfos.addAll(needAddList);
        }
        for (MergeItem item : mMergeUnit.mergeItems) {
            // The total covers every item, not only videos, and is computed after all speed
            // snippets have been updated.
            durationForOneMergeUnit += MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, item);
        }

        List<MusicSnippetInfo> removeBgmList = new ArrayList<>();
        for (MusicSnippetInfo info : mMergeUnit.musicInfos) {
            // Only the right edge is clamped. With a total of 8000, music at 7500–12000 becomes
            // 7500–8000; its length of 500 is under 1000, so it is removed. A snippet starting
            // past the end gets a negative length and is removed too.
            info.positionRight = Math.min(info.positionRight, durationForOneMergeUnit);
            if (info.positionRight - info.positionLeft < 1000) {
                removeBgmList.add(info);
            }
        }
        mMergeUnit.musicInfos.removeAll(removeBgmList);

        List<SubtitleSnippetInfo> removeCaptionList = new ArrayList<>();
        for (SubtitleSnippetInfo info : mMergeUnit.subtitleSnippetInfos) {
            // Captions follow the same rule as music: clamp the end time to the total, then drop
            // anything shorter than 1000.
            info.endTime = Math.min(info.endTime, durationForOneMergeUnit);
            if (info.endTime - info.startTime < 1000) {
                removeCaptionList.add(info);
            }
        }
        mMergeUnit.subtitleSnippetInfos.removeAll(removeCaptionList);

        List<PictureSnippetInfo> removePictureList = new ArrayList<>();
        for (PictureSnippetInfo info : mMergeUnit.pictureInfos) {
            // Picture snippets are clamped and filtered in the same way as captions.
            info.endTime = Math.min(info.endTime, durationForOneMergeUnit);
            if (info.endTime - info.startTime < 1000) {
                removePictureList.add(info);
            }
        }
        mMergeUnit.pictureInfos.removeAll(removePictureList);
    }

    public static void adjustMosaicRange(MergeUnit mMergeUnit) {
        if (mMergeUnit == null) {
            return;
        }

        List<MosaicSnippetInfo> needRemove = new ArrayList<>();
        for (MergeItem item : mMergeUnit.mergeItems) {
            // The shared list is cleared for each item, so only the current item's mosaics are
            // removed from its own list.
            needRemove.clear();
            // Mosaics are measured against each item's own duration, not the unit total.
            long durationForItem = MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, item);
            for (MosaicSnippetInfo info : item.getMosaicInfoList()) {
                info.endTime = Math.min(info.endTime, durationForItem);
                if (info.endTime - info.startTime < 1000) {
                    needRemove.add(info);
                }
            }

            item.getMosaicInfoList().removeAll(needRemove);
        }
    }
}
