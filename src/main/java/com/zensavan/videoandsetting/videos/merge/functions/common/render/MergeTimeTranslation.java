/*
 * Maps between source-video time in milliseconds and the progress value shown for one merge item,
 * under one of three translation modes. Images, intros and outros pass through unchanged. Videos
 * apply the item's trim settings and, in the full mode, its speed snippets, where a span at speed
 * s plays for its length divided by s. translateDurationToMaxProgress gives the progress range,
 * translateTimeToProgress maps forward and translateProgressToTime maps back; the two speed
 * helpers underneath are each other's inverse. Every method is static and keeps no state.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.render;

import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.speed.model.SpeedSnippetInfo;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.util.List;

public class MergeTimeTranslation {
    /**
     * Applies both trim and speed snippets, so progress is the playback time of the edited clip.
     */
    public static final int TRANSLATION_MODE_ALL = 0;
    /**
     * Applies trim only and ignores speed, so progress is raw source time with the kept parts
     * joined.
     */
    public static final int TRANSLATION_MODE_SPEED_PAGE = 1;
    /**
     * Applies nothing, so progress equals source time.
     */
    public static final int TRANSLATION_MODE_NONE = 2;

    // trim mode 1 keeps [startTime, endTime], trim mode 2 cuts [startTime, endTime] out
    public static long translateDurationToMaxProgress(int translationMode, MergeItem item) {
        // Non-video items have no trim or speed, so their progress range is just their duration.
        if (item.isImage() || item.isIntroOrOutro()) {
            return item.getDuration();
        } else if (item.isVideo()) {
            if (translationMode == TRANSLATION_MODE_NONE) {
                return item.getDuration();
            } else if (translationMode == TRANSLATION_MODE_SPEED_PAGE) {
                if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
                    return item.trimInfo.endTime - item.trimInfo.startTime;
                } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
                    // Example: a 10000 ms video with [3000, 5000] cut out gives 8000.
                    return item.getDuration() - (item.trimInfo.endTime - item.trimInfo.startTime);
                } else {
                    return item.getDuration();
                }
            } else {
                // Any mode other than NONE and SPEED_PAGE, including ALL, lands here and measures
                // the kept ranges at their playback speed.
                if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
                    return calculateSpeedDurationInRange(item.trimInfo.startTime, item.trimInfo.endTime, item.speedInfos);
                } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
                    // The kept parts on either side of the cut are timed separately and then
                    // added.
                    return calculateSpeedDurationInRange(0, item.trimInfo.startTime, item.speedInfos)
                            + calculateSpeedDurationInRange(item.trimInfo.endTime, item.getDuration(), item.speedInfos);
                } else {
                    return calculateSpeedDurationInRange(0, item.getDuration(), item.speedInfos);
                }
            }
        } else {
            throw new IllegalStateException("Unknown type");
        }
    }

    public static long translateTimeToProgress(int translationMode, MergeItem item, long time) {
        if (item.isImage() || item.isIntroOrOutro()) {
            return time;
        } else if (item.isVideo()) {
            if (translationMode == TRANSLATION_MODE_NONE) {
                return time;
            } else if (translationMode == TRANSLATION_MODE_SPEED_PAGE) {
                return translateTimeToRawProgress(item, time);
            } else {
                if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
                    // Time past the trim end is clamped to it, and time before the trim start
                    // yields 0 because the range is then empty.
                    return calculateSpeedDurationInRange(item.trimInfo.startTime, Math.min(time, item.trimInfo.endTime), item.speedInfos);
                } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
                    // Example with cut [3000, 5000]: time 2000 maps to the played length of [0,
                    // 2000], and time 7000 maps to [0, 3000] plus [5000, 7000]. Time 4000 falls in
                    // the removed part and stops at the cut's start.
                    if (time <= item.trimInfo.startTime) {
                        return calculateSpeedDurationInRange(0, time, item.speedInfos);
                    } else if (time >= item.trimInfo.endTime) {
                        return calculateSpeedDurationInRange(0, item.trimInfo.startTime, item.speedInfos) +
                                calculateSpeedDurationInRange(item.trimInfo.endTime, time, item.speedInfos);
                    } else {
                        return calculateSpeedDurationInRange(0, item.trimInfo.startTime, item.speedInfos);
                    }
                } else {
                    return calculateSpeedDurationInRange(0, time, item.speedInfos);
                }
            }
        } else {
            throw new IllegalStateException("Unknown type");
        }
    }

    /**
     * Speed-free forward mapping that clamps time into the kept part and subtracts any removed
     * span. Example with duration 10000 and cut [3000, 5000]: time 8000 gives 6000, and time 12000
     * is capped at 8000.
     */
    private static long translateTimeToRawProgress(MergeItem item, long time) {
        long progress;

        if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
            if (time < item.trimInfo.startTime) {
                progress = 0;
            } else if (time < item.trimInfo.endTime) {
                progress = time - item.trimInfo.startTime;
            } else {
                progress = item.trimInfo.endTime - item.trimInfo.startTime;
            }
        } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
            if (time < 0) {
                progress = 0;
            } else if (time < item.trimInfo.startTime) {
                progress = time;
            } else if (time >= item.trimInfo.startTime && time < item.trimInfo.endTime) {
                // Every time inside the removed span collapses to the join point.
                progress = item.trimInfo.startTime;
            } else {
                if (time <= item.getDuration()) {
                    progress = time - (item.trimInfo.endTime - item.trimInfo.startTime);
                } else {
                    progress = item.getDuration() - (item.trimInfo.endTime - item.trimInfo.startTime);
                }
            }
        } else {
            progress = time;
        }

        return progress;
    }

    /**
     * Inverse of translateTimeToProgress. Any item that is not an image, intro or outro is handled
     * as a video here, with no IllegalStateException branch.
     */
    public static long translateProgressToTime(int translationMode, MergeItem item, int progress) {
        if (item.isImage() || item.isIntroOrOutro()) {
            return progress;
        } else {
            if (translationMode == TRANSLATION_MODE_NONE) {
                return progress;
            } else if (translationMode == TRANSLATION_MODE_SPEED_PAGE) {
                return translateRawProgressToTime(item, progress);
            } else {
                if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
                    return calculateEndTimeOfSpeedRange(progress, item.trimInfo.startTime, item.speedInfos);
                } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
                    // start is the played length before the cut. Progress below it lies in the
                    // first kept part, and the rest is measured onward from the cut's end.
                    long start = calculateSpeedDurationInRange(0, item.trimInfo.startTime, item.speedInfos);
                    if (progress < start) {
                        return calculateEndTimeOfSpeedRange(progress, 0, item.speedInfos);
                    } else {
                        return calculateEndTimeOfSpeedRange(progress - start, item.trimInfo.endTime, item.speedInfos);
                    }
                } else {
                    return calculateEndTimeOfSpeedRange(progress, 0, item.speedInfos);
                }
            }
        }
    }

    private static long translateRawProgressToTime(MergeItem item, int progress) {
        long time;

        // The trim bounds are clamped to [0, duration] before mapping.
        long startTime = Math.max(0, item.trimInfo.startTime);
        long endTime = Math.min(item.trimInfo.endTime, item.getDuration());

        if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_TRIM) {
            if (progress <= 0) {
                time = startTime;
            } else if (progress <= endTime - startTime) {
                time = startTime + progress;
            } else {
                time = endTime;
            }
        } else if (item.trimInfo.trimMode == MergeItem.TRIM_MODE_RM_MID) {
            if (progress <= 0) {
                // When the cut starts at 0 the clip opens at endTime, so zero progress maps there
                // instead of to 0.
                time = ((startTime != 0) ? 0 : endTime);
            } else {
                if (progress <= startTime) {
                    time = progress;
                } else if (progress < item.getDuration() - (endTime - startTime)) {
                    // Example with cut [3000, 5000]: progress 4000 maps to time 6000, skipping the
                    // 2000 ms that were removed.
                    time = progress + endTime - startTime;
                } else {
                    // At or beyond the last progress value the video's end is used, or startTime
                    // when the cut reaches the end of the video.
                    time = (endTime != item.getDuration() ? item.getDuration() : startTime);
                }
            }
        } else {
            time = progress;
        }

        return time;
    }

    /**
     * Returns how long the source range [startTime, endTime] plays once speed snippets are
     * applied, counting gaps between snippets at normal speed. startTime only moves forward as
     * snippets are walked, so the list is expected in ascending, non-overlapping order. Example:
     * for range [0, 10000] and one snippet [2000, 6000] at speed 2, the gap gives 2000, the
     * snippet gives 4000 / 2 = 2000, and the 4000 after the loop completes a total of 8000.
     */
    private static long calculateSpeedDurationInRange(long startTime, long endTime, List<SpeedSnippetInfo> speedInfos) {
        // Empty or reversed ranges play for 0.
        if (startTime >= endTime) {
            return 0;
        }

        long realVideoDuration = endTime - startTime;
        long videoDuration = 0;

        if (speedInfos == null || speedInfos.isEmpty()) {
            videoDuration = realVideoDuration;
        } else {
            for (SpeedSnippetInfo snippetInfo : speedInfos) {
                long curEndTime = Math.min(snippetInfo.endTime, endTime);

                // The range starts inside this snippet, so only the snippet's remainder up to
                // endTime is sped.
                if (TimeUtil.inRange(startTime, snippetInfo.startTime, snippetInfo.endTime)) {
                    videoDuration += (long) ((curEndTime - startTime) / snippetInfo.speed);
                    startTime = curEndTime;
                } else if (snippetInfo.startTime >= startTime && snippetInfo.startTime < endTime) {
                    videoDuration += snippetInfo.startTime - startTime;
                    startTime = snippetInfo.startTime;

                    videoDuration += (long) ((curEndTime - startTime) / snippetInfo.speed);
                    startTime = curEndTime;
                } else if (snippetInfo.startTime >= endTime) {
                    // The snippet starts after the range, so the rest runs at normal speed and
                    // startTime reaches endTime.
                    videoDuration += endTime - startTime;
                    startTime = curEndTime;
                }

                // Stops once a snippet reaches the range end. Snippets that end before startTime
                // fall through every branch untouched.
                if (curEndTime >= endTime) {
                    break;
                }
            }

            // Whatever lies past the last snippet plays at normal speed.
            if (startTime < endTime) {
                videoDuration += endTime - startTime;
            }
        }
        return videoDuration;
    }

    // 根据当前时长和开始位置，计算完整播放了多长时长的视频后结束位置
    private static long calculateEndTimeOfSpeedRange(long progress, long startTime, List<SpeedSnippetInfo> speedInfos) {
        // Without snippets the end is simply startTime plus progress. Example: with startTime 0,
        // snippet [2000, 6000] at speed 2 and progress 3000, the 2000 ms gap leaves 1000 ms of
        // playback inside the snippet, which covers 2000 ms of source, so the result is 4000.
        long result = startTime + progress;

        if (speedInfos != null && !speedInfos.isEmpty()) {
            long curDuration = 0;
            long videoDuration = 0;

            for (SpeedSnippetInfo snippetInfo : speedInfos) {
                if (TimeUtil.inRange(startTime, snippetInfo.startTime, snippetInfo.endTime)) {
                    // curDuration is the playback total through the end of this snippet. If it
                    // reaches progress, the leftover playback is scaled back up by the speed.
                    curDuration = videoDuration + (long) ((snippetInfo.endTime - startTime) / snippetInfo.speed);
                    if (curDuration >= progress) {
                        result = (long) (startTime + (progress - videoDuration) * snippetInfo.speed);
                        break;
                    }
                    videoDuration = curDuration;
                    startTime = snippetInfo.endTime;
                } else if (snippetInfo.startTime >= startTime) {
                    // Checks the normal-speed gap before the snippet first, and then the sped
                    // snippet itself.
                    curDuration = videoDuration + snippetInfo.startTime - startTime;
                    if (curDuration >= progress) {
                        result = startTime + progress - videoDuration;
                        break;
                    }

                    videoDuration = curDuration + (long) ((snippetInfo.endTime - snippetInfo.startTime) / snippetInfo.speed);
                    if (videoDuration >= progress) {
                        result = (long) (snippetInfo.startTime + (progress - curDuration) * snippetInfo.speed);
                        curDuration = videoDuration;
                        break;
                    }
                    startTime = snippetInfo.endTime;
                }
                curDuration = videoDuration;
            }

            // Progress left over after the snippets runs at normal speed from the last position.
            if (curDuration < progress) {
                result = startTime + progress - curDuration;
            }
        }

        return result;
    }
}
