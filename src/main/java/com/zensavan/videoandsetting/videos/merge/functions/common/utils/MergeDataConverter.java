/*
 * Converts a MergeUnit edit model into a VideoStitcher.StitchConfig. convert first works out the
 * output size with getVideoSize, and a null size stops the whole conversion. It then builds
 * background-music mix inputs, overlay layers (pictures, subtitles, frames, then the watermark
 * step) and the stitch sources, where each merge item becomes one source per kept time range.
 * Model times are multiplied by 1000 on the way out. Music, picture, subtitle and frame timings
 * are also shifted by getVideoStartInterval, which is nonzero only when intro/outro ads are
 * enabled with both paths set. All members are static and share no mutable state; haveAds is a
 * second public entry that reports whether any ad kind is active.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.model.BgImageInfo;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.toolview.PicturesShowView;
import com.zensavan.videoandsetting.videos.merge.functions.caption.model.SubtitleSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.crop.model.CropInfo;
import com.zensavan.videoandsetting.videos.merge.functions.filter.model.FilterInfo;
import com.zensavan.videoandsetting.videos.merge.functions.frame.FrameViewItem;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.model.MosaicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.picture.model.PictureSnippetInfo;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.model.RotationInfo;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.pelvalix.recorder.media.VideoStitcher;
import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.layer.item.provider.TextStyle;
import com.pelvalix.recorder.media.encode.mosaic.MosaicConfig;
import com.pelvalix.recorder.media.audio.MixInput;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.pelvalix.recorder.media.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MergeDataConverter {
    private static final String TAG = "MDC";

    /**
     * Fallback start offset of 3000 that getVideoStartInterval uses when intro/outro ads are
     * active but their configured duration is not positive.
     */
    private static final int YTB_VIDEO_ADVERTISEMENT_DURATION = 3 * 1000;

    /**
     * Plain holder whose width and height start at -1 until assigned; the list fields start as
     * null.
     */
    public static class MergeData {
        public int width = -1;
        public int height = -1;

        public List<MixInput> backgroundMusics;
        public List<VideoStitcher.StitchSource> sources;
        public List<LayerItem> screenDecorations;
    }

    /**
     * Returns null when getVideoSize cannot produce a size, for example when there is no target
     * item. When mergeItems is empty, sources is never assigned here. Otherwise sources are
     * appended in mergeItems order. The initial capacity is only a hint, because a remove-middle
     * trim yields two sources for one item.
     */
    public static VideoStitcher.StitchConfig convert(MergeUnit data) {
        Size videoSize = getVideoSize(data);
        if (videoSize == null) {
            return null;
        }
        VideoStitcher.StitchConfig dest = new VideoStitcher.StitchConfig();
        dest.width = videoSize.getWidth();
        dest.height = videoSize.getHeight();
        // The filters field receives the background-music mix inputs and effects receives the
        // overlay layers; both are built before the per-item sources.
        dest.filters = convertBGMusicInfo(data);
        dest.effects = convertDecorationsInfo(data, videoSize);
        if (!data.mergeItems.isEmpty()) {
            dest.sources = new ArrayList<>(data.mergeItems.size());
            for (MergeItem item : data.mergeItems) {
                dest.sources.addAll(convertMergeItem(item));
            }
        }
        return dest;
    }

    /**
     * Intro/outro cards take the bitmap path; every other item goes through trim, speed, mosaic
     * and background conversion.
     */
    private static List<VideoStitcher.StitchSource> convertMergeItem(MergeItem data) {
        if (data.isIntroOrOutro()) {
            return convertIntroOutroItem(data);
        } else {
            return convertVideoOrImageItem(data);
        }
    }

    /**
     * An intro/outro card is usable only with a bitmap that is present and not recycled and a
     * positive duration; anything else yields no source at all.
     */
    private static boolean editIntroOutro(IntroOutroInfo info) {
        boolean edit = false;
        if (info != null &&
                info.bitmap != null &&
                !info.bitmap.isRecycled() &&
                info.duration > 0) {
            edit = true;
        }
        return edit;
    }

    /**
     * Returns an immutable empty list when the card is unusable, which adds nothing to the
     * caller's list. A usable card becomes one source spanning 0 to the item duration times 1000,
     * with volume 1.0, rotation 0 and no crop, filter, speed or mosaic.
     */
    private static List<VideoStitcher.StitchSource> convertIntroOutroItem(MergeItem data) {
        List<VideoStitcher.StitchSource> sources = Collections.emptyList();
        IntroOutroInfo introOutroInfo = data.introOutroInfo;
        if (editIntroOutro(introOutroInfo)) {
            sources = new ArrayList<>(2);
            VideoStitcher.StitchSource source = new VideoStitcher.StitchSource<>(introOutroInfo.bitmap,
                    0L, data.getDuration() * 1000L, 1.0f, 0,
                    null, true, null, null,  null);
            // Kind 16 marks a bitmap source, matching the convention noted in
            // convertVideoOrImageItem.
            source.kind = 16;
            sources.add(source);
        }
        return sources;
    }

    /**
     * Intro/outro ads count only when enabled and both the vertical and the horizontal path are
     * non-empty; one missing path disables them and the start offset.
     */
    private static boolean haveYtbAds(MergeUnit mergeInfo) {
        return mergeInfo.adsInfo != null && mergeInfo.adsInfo.introOutroAdsInfo != null &&
                mergeInfo.adsInfo.introOutroAdsInfo.isEnable &&
                (!TextUtils.isEmpty(mergeInfo.adsInfo.introOutroAdsInfo.verticalPath) &&
                        !TextUtils.isEmpty(mergeInfo.adsInfo.introOutroAdsInfo.horizontalPath));
    }

    /**
     * Rotation, filter, crop, background, speeds and mosaics are computed once per item and shared
     * by every range's source. Example: a 10000-long item in remove-middle mode with trim 2000 to
     * 5000 yields two sources, 0 to 2000000 and 5000000 to 10000000.
     */
    private static List<VideoStitcher.StitchSource> convertVideoOrImageItem(MergeItem data) {
        BackgroundSource background = convertBGPictureInfo(data.bgImageInfo);
        int rotation = convertRotationInfo(data.rotationInfo);
        FilterType filter = convertFilterInfo(data.filterInfo);
        RectF crop = convertCropInfo(data.cropInfo);

        // A first-frame background is drawn from the item itself, so it needs the item's size,
        // rotation and crop. The crop is copied so the background does not share the model's RectF
        // instance.
        if (background != null && background.isTextureSource) {
            background.width = data.width;
            background.height = data.height;
            background.rotation = rotation;
            background.cropRect = new RectF(crop);
        }

        List<SpeedConfig> speeds = convertSpeedInfo(data.speedInfos);
        List<Range<Long>> ranges = convertTrimInfo(data);
        List<MosaicConfig> mosaics = convertMosaicInfo(data.getMosaicInfoList());

        List<VideoStitcher.StitchSource> sources = new ArrayList<>(ranges.size());
        for (Range<Long> range : ranges) {
            VideoStitcher.StitchSource source = new VideoStitcher.StitchSource<>(
                    data.path,
                    range.getLower() * 1000,
                    range.getUpper() * 1000,
                    data.audioVolume,
                    rotation,
                    crop,
                    true,
                    filter,
                    speeds,
                    mosaics
            );
            // 1: file source, 16: bitmap source
            if (data.isVideo()) {
                // Items that are neither video nor image keep whatever kind the StitchSource
                // constructor sets.
                source.kind = 1;
            } else if (data.isImage()) {
                source.kind = 16;
            }
            // Every source of the same item points at the same BackgroundSource object, so
            // changing it on one source affects all of them.
            source.overlay = background;

            sources.add(source);
        }
        return sources;
    }

    /**
     * The first-frame type is accepted without a bitmap; any other type needs a non-null bitmap to
     * count as an edit.
     */
    private static boolean editBGPicture(BgImageInfo info) {
        boolean edit = false;
        if (info != null && info.type == PicturesShowView.PICTURE_TYPE_FIRST_FRAME) {
            edit = true;
        } else if (info != null && info.bitmap != null) {
            edit = true;
        }
        return edit;
    }

    /**
     * Returns null when there is no background edit. A first-frame background is marked as a
     * texture source with no bitmap, and its geometry is filled in later by
     * convertVideoOrImageItem. Any other background carries the bitmap as its source.
     */
    private static BackgroundSource convertBGPictureInfo(BgImageInfo data) {
        if (editBGPicture(data)) {
            BackgroundSource info = new BackgroundSource<>();
            if (data.type == PicturesShowView.PICTURE_TYPE_FIRST_FRAME) {
                info.isTextureSource = true;
            } else {
                info.source = data.bitmap;
            }
            return info;
        }

        return null;
    }

    /**
     * A null or empty crop rect means no crop, so convertCropInfo returns null and the source is
     * stitched uncropped.
     */
    private static boolean editCrop(CropInfo info) {
        return info != null && info.cropRect != null && !info.cropRect.isEmpty();
    }

    /**
     * Returns the model's own RectF instance rather than a copy.
     */
    private static RectF convertCropInfo(CropInfo data) {
        if (editCrop(data)) {
            return data.cropRect;
        }

        return null;
    }

    private static boolean editRotation(RotationInfo data) {
        return data != null && data.rotation != 0;
    }

    /**
     * A missing RotationInfo and an explicit 0 both give rotation 0.
     */
    private static int convertRotationInfo(RotationInfo data) {
        if (editRotation(data)) {
            return data.rotation;
        }

        return 0;
    }

    private static boolean editFilterInfo(FilterInfo info) {
        return info != null && info.filterType != null;
    }

    private static FilterType convertFilterInfo(FilterInfo data) {
        if (editFilterInfo(data)) {
            return data.filterType;
        }

        return null;
    }

    private static boolean editSpeed(List<SpeedSnippetInfo> infos) {
        return infos != null && !infos.isEmpty();
    }

    /**
     * Returns null when no infos are given. Entries at speed 1 are skipped as normal playback, so
     * the result can be an empty list. Example: speeds 1 and 2, the second over 1000 to 3000, give
     * one config over 1000000 to 3000000 at speed 2.
     */
    private static List<SpeedConfig> convertSpeedInfo(List<SpeedSnippetInfo> infos) {
        List<SpeedConfig> configs = null;
        if (editSpeed(infos)) {
            configs = new ArrayList<>(infos.size());
            for (SpeedSnippetInfo info : infos) {
                if (info.speed == 1) {
                    continue;
                }

                SpeedConfig config = new SpeedConfig(new Pair<>(info.startTime * 1000L, info.endTime * 1000L), info.speed);
                configs.add(config);
            }
        }

        return configs;
    }

    private static boolean editMosaic(List<MosaicSnippetInfo> infos) {
        return infos != null && !infos.isEmpty();
    }

    /**
     * Returns null when no infos are given. Entries whose mosaic item or path bitmap is missing,
     * or whose bitmap is recycled, are dropped, so the list can end up empty.
     */
    private static List<MosaicConfig> convertMosaicInfo(List<MosaicSnippetInfo> infos) {
        List<MosaicConfig> configs = null;
        if (editMosaic(infos)) {
            configs = new ArrayList<>(infos.size());
            for (MosaicSnippetInfo item : infos) {
                if (item.mosaicItem == null || item.mosaicItem.pathBitmap == null || item.mosaicItem.pathBitmap.isRecycled()) {
                    continue;
                }
                MosaicConfig config = new MosaicConfig(
                        new Pair<>(item.startTime * 1000L, item.endTime * 1000L),
                        item.mosaicItem.pathBitmap,
                        item.mosaicItem.style
                );
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * trimInfo is dereferenced without a check and must be non-null. Ranges stay in model units,
     * and convertVideoOrImageItem scales them by 1000. Range.create throws
     * IllegalArgumentException when the lower bound exceeds the upper, for example a trim start
     * after its end.
     */
    private static List<Range<Long>> convertTrimInfo(MergeItem item) {
        List<Range<Long>> ranges = new ArrayList<>();
        // 1: keep the trimmed part, 2: cut the trimmed part out
        if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
            ranges.add(Range.create(item.trimInfo.startTime, item.trimInfo.endTime));
        } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
            // Remove-middle keeps the head before the trim start and the tail after the trim end
            // as two separate ranges.
            ranges.add(Range.create(0L, item.trimInfo.startTime));
            ranges.add(Range.create(item.trimInfo.endTime, item.getDuration()));
        } else {
            // Any other mode keeps the whole item from 0 to its duration.
            ranges.add(Range.create(0L, item.getDuration()));
        }

        return ranges;
    }

    private static boolean editBGMMusic(MergeUnit data) {
        return data.musicInfos != null && !data.musicInfos.isEmpty();
    }

    /**
     * Returns an immutable empty list when there is no music. musicRange is the part of the audio
     * file to play, and videoRange is where it lands in the output, shifted by the ad offset.
     * Example: offset 3000 and positions 1000 to 4000 give a videoRange of 4000000 to 7000000.
     */
    private static List<MixInput> convertBGMusicInfo(MergeUnit data) {
        List<MixInput> filters = Collections.emptyList();
        if (editBGMMusic(data)) {
            filters = new ArrayList<>(data.musicInfos.size());
            long offset = getVideoStartInterval(data);
            for (MusicSnippetInfo info : data.musicInfos) {
                MixInput input = new MixInput();
                input.loop = info.looper;
                input.path = info.musicPath;
                input.name = info.musicName;
                input.volume = info.musicVolume;
                input.musicRange = new Pair<>(info.musicStartTime * 1000L, info.musicEndTime * 1000L);
                input.videoRange = new Pair<>((info.positionLeft + offset) * 1000L, (info.positionRight + offset) * 1000L);

                filters.add(input);
            }
        }

        return filters;
    }

    /**
     * Layers are appended in a fixed sequence: pictures, then subtitles, then frames, then the
     * watermark step.
     */
    private static List<LayerItem> convertDecorationsInfo(MergeUnit data, Size videoSize) {
        List<LayerItem> items = new ArrayList<>();
        convertPictureInfo(data, items);
        convertSubtitleInfo(data, items);
        convertFrameInfos(data, items);
        convertWatermarkInfo(data, videoSize, items);
        return items;
    }

    private static boolean editPicture(MergeUnit data) {
        return data.pictureInfos != null && !data.pictureInfos.isEmpty();
    }

    /**
     * Each picture's span is shifted by the ad offset, and spans shorter than 1000 in model units
     * are dropped. Position and width are ratios of the screen, and the model's rotation is passed
     * negated.
     */
    private static void convertPictureInfo(MergeUnit data, List<LayerItem> items) {
        if (!editPicture(data)) {
            return;
        }

        long offset = getVideoStartInterval(data);
        for (PictureSnippetInfo info : data.pictureInfos) {
            long start = info.startTime + offset;
            long end = info.endTime + offset;
            // Example: start 500 and end 1400 give a 900-long span, so the picture is skipped.
            if (end - start < 1000) {
                continue;
            }
            LayerItem<String> item = new LayerItem<>();
            item.ratioToScreen = true;
            item.centerX = info.centerX;
            item.centerY = info.centerY;
            item.width = info.width;
            item.aspectRatio = info.aspectRatio;
            item.rotation = -info.rotate;
            item.rangeUs = new Pair<>(start * 1000, end * 1000);
            item.src = info.path;

            items.add(item);
        }
    }

    private static boolean editSubtitle(MergeUnit data) {
        return data.subtitleSnippetInfos != null && !data.subtitleSnippetInfos.isEmpty();
    }

    /**
     * Subtitles follow the same shifting and minimum-span rule as pictures. The text, color and
     * size go into a TextStyle also marked as screen-relative, and the typeface is null when no
     * wrapper is set.
     */
    private static void convertSubtitleInfo(MergeUnit data, List<LayerItem> items) {
        if (!editSubtitle(data)) {
            return;
        }

        long offset = getVideoStartInterval(data);
        for (SubtitleSnippetInfo info : data.subtitleSnippetInfos) {
            long start = info.startTime + offset;
            long end = info.endTime + offset;
            if (end - start < 1000) {
                continue;
            }
            LayerItem<TextStyle> item = new LayerItem<>();
            item.ratioToScreen = true;
            item.centerX = info.centerX;
            item.centerY = info.centerY;
            item.rotation = -info.rotate;
            item.rangeUs = new Pair<>(start * 1000, end * 1000);
            TextStyle style = new TextStyle();
            style.ratioToScreen = true;
            style.text = info.text;
            style.color = info.textColor;
            style.size = info.textSize;
            style.typeface = info.typefaceWrapper != null ? info.typefaceWrapper.typeface : null;
            item.src = style;

            items.add(item);
        }
    }

    /**
     * True as soon as any merge item carries a frame; an empty mergeItems list gives false.
     */
    private static boolean editFrameInfo(MergeUnit data) {
        for (MergeItem mergeItem : data.mergeItems) {
            if (mergeItem.frameItem != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every item while accumulating a running clock that starts at the ad offset, so each
     * frame covers exactly its own item's slot. Items without a frame still advance the clock.
     * Example: offset 0 and items lasting 4000 and 6000, with only the second framed, give one
     * layer from 4000000 to 10000000.
     */
    private static void convertFrameInfos(MergeUnit data, List<LayerItem> items) {
        if (!editFrameInfo(data)) {
            return;
        }

        long start = getVideoStartInterval(data);
        // The size is recomputed here, and if it is null the frame layers are skipped.
        Size videoSize = getVideoSize(data);
        if (videoSize == null) return;
        int frameType = MergeCanvasUtils.getFrameTypeByCanvasInfo(data);
        for (MergeItem mergeItem : data.mergeItems) {
            int duration = (int) MergeTimeTranslation.translateDurationToMaxProgress(MergeTimeTranslation.TRANSLATION_MODE_ALL, mergeItem);
            FrameViewItem frameViewItem = mergeItem.frameItem;
            long end = start + duration;
            if (frameViewItem != null) {
                String frameFilePath = null;
                // The canvas frame type picks the file: -1 uses the portrait path, 1 the landscape
                // path, and any other value the square path.
                if (frameType == -1) {
                    frameFilePath = frameViewItem.portraitFilePath;
                } else if (frameType == 1) {
                    frameFilePath = frameViewItem.landscapeFilePath;
                } else {
                    frameFilePath = frameViewItem.squareFilePath;
                }
                LayerItem<String> item = new LayerItem<>();
                item.ratioToScreen = true;
                item.centerX = 0.5f;
                item.centerY = 0.5f;
                item.width = 1f;
                // The frame fills the whole output: it is centered, has full width and uses the
                // video's own aspect ratio.
                item.aspectRatio = videoSize.getWidth() * 1f / videoSize.getHeight();
                item.rangeUs = new Pair<>(start * 1000, end * 1000);
                item.src = frameFilePath;

                items.add(item);
            }
            start = end;
        }
    }

    /**
     * Banner ads count only when enabled and both the portrait and the landscape path are
     * non-empty.
     */
    private static boolean haveBannerAds(MergeUnit mergeInfo) {
        return mergeInfo.adsInfo != null && mergeInfo.adsInfo.bannerAdsInfo != null &&
                mergeInfo.adsInfo.bannerAdsInfo.isEnable &&
                (!TextUtils.isEmpty(mergeInfo.adsInfo.bannerAdsInfo.portraitPath) &&
                        !TextUtils.isEmpty(mergeInfo.adsInfo.bannerAdsInfo.landscapePath));
    }

    /**
     * A watermark edit exists when banner ads are active or the model itself asks for the
     * watermark.
     */
    private static boolean editWaterMark(MergeUnit data) {
        return haveBannerAds(data) || data.shouldDisplayWatermark();
    }

    /**
     * Video ads need only the enabled flag and a non-empty path.
     */
    private static boolean haveVideoAds(MergeUnit mergeInfo) {
        return mergeInfo.adsInfo != null && mergeInfo.adsInfo.videoAdsInfo != null &&
                mergeInfo.adsInfo.videoAdsInfo.isEnable &&
                !TextUtils.isEmpty(mergeInfo.adsInfo.videoAdsInfo.path);
    }

    /**
     * The ad's long side is one third of the video's longer side, and its short side is 0.5625 of
     * that. Example: 1920x1080 gives 640 and 360. A null size gives 0 by 0.
     */
    private static Size decideAdsVideoSize(Size mergedVideoSize) {
        int maxAdsLength = 0;
        int minAdsLength = 0;
        if (mergedVideoSize != null) {
            int mergedVideoMaxLength = Math.max(mergedVideoSize.getWidth(), mergedVideoSize.getHeight());
            maxAdsLength = mergedVideoMaxLength / 3;
            minAdsLength = (int) (maxAdsLength * 0.5625f);
            RecorderLog.logInfo(TAG, String.format(Locale.getDefault(), "video [%d, %d], ads video [%d, %d]",
                    mergedVideoSize.getWidth(), mergedVideoSize.getHeight(), maxAdsLength, minAdsLength));
        }
        return new Size(maxAdsLength, minAdsLength);
    }

    /**
     * Logo ads need the enabled flag and a non-empty path.
     */
    private static boolean haveLogoAds(MergeUnit mergeInfo) {
        return mergeInfo.adsInfo != null && mergeInfo.adsInfo.logoAdsInfo != null &&
                mergeInfo.adsInfo.logoAdsInfo.isEnable &&
                !TextUtils.isEmpty(mergeInfo.adsInfo.logoAdsInfo.path);
    }

    private static void convertWatermarkInfo(MergeUnit adsInfo, Size videoSize, List<LayerItem> items) {
    }


    /**
     * Null-safe; true when any of the intro/outro, banner, logo or video ad kinds is active.
     */
    public static boolean haveAds(MergeUnit mergeInfo) {
        if (mergeInfo == null) {
            return false;
        }
        boolean haveInOut = haveYtbAds(mergeInfo);
        boolean haveBanner = haveBannerAds(mergeInfo);
        boolean haveCarousel = haveLogoAds(mergeInfo);
        boolean haveVideoAds = haveVideoAds(mergeInfo);

        return haveInOut || haveBanner || haveCarousel || haveVideoAds;
    }

    /**
     * Returns 0 without intro/outro ads. Otherwise it returns the configured duration when
     * positive, or 3000 when it is not. All timed overlays and the music are pushed back by this
     * amount.
     */
    private static long getVideoStartInterval(MergeUnit adsInfo) {
        long start = 0;
        if (haveYtbAds(adsInfo)) {
            start = adsInfo.adsInfo.introOutroAdsInfo.duration > 0 ?
                    start + adsInfo.adsInfo.introOutroAdsInfo.duration : YTB_VIDEO_ADVERTISEMENT_DURATION;

        }
        return start;
    }

    /**
     * The target item must exist and have a positive width and height. If the canvas size is not
     * positive, the item's decided size is used as is. Otherwise the canvas is scaled up by the
     * larger ratio until it covers the item, rounding up. Example: a 1920x1080 item on a 1x1
     * canvas gives scale 1920, so the result is 1920x1920.
     */
    private static Size getVideoSize(MergeUnit adsInfo) {
        com.zensavan.util.Size mergedVideoCanvasSize = MergeCanvasUtils.getCanvasSize(adsInfo, null);
        MergeItem targetItem = adsInfo.getTargetItem();
        if (targetItem == null) {
            return null;
        }
        com.zensavan.util.Size targetItemSize = MergeCanvasUtils.decideItemSize(targetItem, null);
        if (targetItem.getWidth() <= 0 || targetItem.getHeight() <= 0) {
            return null;
        }
        if (mergedVideoCanvasSize.getWidth() <= 0 || mergedVideoCanvasSize.getHeight() <= 0) {
            return new Size(targetItemSize.getWidth(), targetItemSize.getHeight());
        }
        float scale = Math.max(targetItemSize.getWidth() * 1f / mergedVideoCanvasSize.getWidth(),
                targetItemSize.getHeight() * 1f / mergedVideoCanvasSize.getHeight());

        int videoWidth = (int) Math.ceil(mergedVideoCanvasSize.getWidth() * scale);
        int videoHeight = (int) Math.ceil(mergedVideoCanvasSize.getHeight() * scale);
        int maxSmallSide = Integer.MAX_VALUE;
        if (shouldLimitMaxSmallSide(targetItem, targetItemSize, mergedVideoCanvasSize)) {
            maxSmallSide = 1080;
        }
        // When capping applies, the smaller side is clamped to 1080 while the aspect ratio is
        // kept, with truncation. Example: 2560x1440 becomes 1920x1080, and the 1920x1920 square
        // becomes 1080x1080.
        if (Math.min(videoWidth, videoHeight) > maxSmallSide){
            float ratio = (float) videoWidth / videoHeight;
            if (videoWidth > videoHeight) {
                videoWidth = (int) (maxSmallSide * ratio);
                videoHeight = maxSmallSide;
            }else {
                videoHeight = (int) (maxSmallSide / ratio);
                videoWidth = maxSmallSide;
            }
        }

        return new Size(videoWidth, videoHeight);
    }

    /**
     * Images are always capped. Videos are capped only when the item's orientation differs from
     * the canvas's, with square counting as portrait on both sides of the XOR. Example: a
     * 1920x1080 item on a 9:16 canvas is capped.
     */
    private static boolean shouldLimitMaxSmallSide(MergeItem targetItem, com.zensavan.util.Size targetItemSize, com.zensavan.util.Size mergedVideoCanvasSize) {
        if (targetItem.isImage()) {
            return true;
        }
        return (targetItemSize.getWidth() <= targetItemSize.getHeight()) ^
                (mergedVideoCanvasSize.getWidth() <= mergedVideoCanvasSize.getHeight());
    }
}
