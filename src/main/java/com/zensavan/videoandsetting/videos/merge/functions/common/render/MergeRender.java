/*
 * Plays an ordered list of merge items (videos, images, intro and outro cards) on one shared video
 * player and keeps a set of named preview renderers in step with it. Selecting an item does
 * several things in order: it sets up the player for that item, shows or hides the intro/outro
 * overlay, converts the global progress to the item's own time, seeks, and pushes the global
 * progress to the listeners and the renderers. This can happen by id, by global progress in
 * seekTo, or when the previous item finishes. While playing, a handler polls the player every 50
 * ms, reports progress and moves to the next item, or back to the first one, when the current one
 * ends. The selection, item time, item list, status and force-init flag are shared by all of these
 * paths. The render mode decides which renderers are enabled.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.render;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zensavan.util.RecorderLog;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.player.exo.MergeExoGLVideoView;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.bgpicture.render.BackgroundRender;
import com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.render.DisplayAreaRender;
import com.zensavan.videoandsetting.videos.merge.functions.caption.render.SubtitleRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.crop.render.CropRender;
import com.zensavan.videoandsetting.videos.merge.functions.filter.render.FilterRender;
import com.zensavan.videoandsetting.videos.merge.functions.frame.render.FrameRender;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.render.IntroOutroRender;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.zensavan.videoandsetting.videos.merge.functions.mosaic.render.MosaicRender;
import com.zensavan.videoandsetting.videos.merge.functions.music.render.BGMRender;
import com.zensavan.videoandsetting.videos.merge.functions.music.render.VideoAudioRender;
import com.zensavan.videoandsetting.videos.merge.functions.picture.render.PictureRender;
import com.zensavan.videoandsetting.videos.merge.functions.rotation.render.RotationRender;
import com.zensavan.videoandsetting.videos.merge.functions.speed.render.SpeedRender;
import com.zensavan.videoandsetting.videos.merge.functions.watermark.render.WaterMarkRender;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;
import com.pelvalix.recorder.media.render.filter.type.DisplayType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeRender {
    public static final String TAG = "MergeRender";
    /**
     * Playback states kept in mItemStatus. STOP is the initial value and is set again by release,
     * by a handled player error, and by seekTo when the progress lies past the last item.
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_PLAYING = 2;

    /**
     * Render modes accepted by setRenderMode. Each one applies a fixed on/off table to the
     * renderers, and RENDER_ALL is applied during construction.
     */
    public static final int RENDER_ALL = 0;
    public static final int RENDER_COMMON_TOOLS_MODE = 1;
    public static final int RENDER_CANVAS_AND_BACKGROUND = 2;
    public static final int RENDER_CROP_MODE = 3;
    public static final int RENDER_INTRO_OUTRO_DURATION = 4;
    public static final int RENDER_TIMING = 5;
    public static final int RENDER_SUBTITLE = 6;
    public static final int RENDER_PICTURE = 7;
    public static final int RENDER_MOSAIC = 8;
    public static final int RENDER_FRAME = 9;
    public static final int RENDER_FILTER = 10;

    /**
     * Set only through setMergeUnit. renderItem does nothing while it is null, but renderProgress
     * passes it to the renderers as it is.
     */
    private MergeUnit mMergeUnit;
    /**
     * Keyed by the names used in setRenderMode. Because this is a HashMap, the loops below call
     * the renderers in no defined order, not in insertion order.
     */
    private Map<String, Render> mRenderNeededMap;
    private int mRenderMode = RENDER_ALL;
    /**
     * Position within the selected item's own timeline, as read from the player.
     * MergeTimeTranslation converts it to and from the shared progress scale using
     * mTranslationMode.
     */
    private long mItemTime;
    private MergeItem mSelectItem;
    /**
     * Decides how MergeTimeTranslation maps item time to progress. Every progress value computed
     * in this class depends on it.
     */
    private int mTranslationMode = MergeTimeTranslation.TRANSLATION_MODE_ALL;
    private int mItemStatus = STATUS_STOP;
    private List<StatusListener> mStatusListeners = new ArrayList<>();
    public static final int WHAT_CHECK_TIME = 1;
    /**
     * Runs on the Looper of the thread that constructs this object, so the polling and all
     * renderer calls made from it happen on that thread. Each message is one tick, and it first
     * removes any other pending tick so only one chain of ticks exists.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            removeMessages(WHAT_CHECK_TIME);
            if (mSelectItem == null) {
                return;
            }

            // mItemTime is refreshed before any progress is computed, so listeners and renderers
            // see the player's current position.
            updateItemTimeByPlayer();
            // Global progress over all items. The listener's flag is false here, while selectItem
            // forwards its own flag.
            long totalProgress = getCurrentProgress();
            if (mProgressListener != null) {
                mProgressListener.onProgress((int) totalProgress, false);
            }

            renderProgress(totalProgress);

            // Both values are in the selected item's translated progress scale, so the end test
            // below compares like with like in every translation mode.
            long time = MergeTimeTranslation.translateTimeToProgress(mTranslationMode, mSelectItem, mItemTime);
            long maxProgress = MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, mSelectItem);

            // Images and intro/outro items end once their translated time reaches their maximum
            // progress. Until then, another tick is scheduled 50 ms later, and the video branches
            // below follow the same pattern.
            if (mSelectItem.isImage() || mSelectItem.isIntroOrOutro()) {
                if (time >= maxProgress) {
                    itemPause(mSelectItem);
                    onItemComplete();
                } else {
                    sendEmptyMessageDelayed(WHAT_CHECK_TIME, 50);
                }
            } else if (mSelectItem.isVideo()) {
                // With no translation, the video simply runs to its maximum progress and no
                // removed range is skipped.
                if (mTranslationMode == MergeTimeTranslation.TRANSLATION_MODE_NONE) {
                    if (time >= maxProgress) {
                        itemPause(mSelectItem);
                        onItemComplete();
                    } else {
                        sendEmptyMessageDelayed(WHAT_CHECK_TIME, 50);
                    }
                } else if (mSelectItem.trimInfo.trimMode != MergeItem.TRIM_MODE_RM_MID) {
                    if (time >= maxProgress) {
                        itemPause(mSelectItem);
                        onItemComplete();
                    } else {
                        sendEmptyMessageDelayed(WHAT_CHECK_TIME, 50);
                    }
                } else {
                    // When a middle range is removed, the kept parts run up to startTime and from
                    // endTime on, so polling moves the player past the removed part.
                    if (time >= maxProgress) {
                        itemPause(mSelectItem);
                        onItemComplete();
                    } else {
                        // skip over the range cut out between startTime and endTime
                        if (mItemTime > mSelectItem.trimInfo.startTime && mItemTime < mSelectItem.trimInfo.endTime) {
                            // Example: startTime 2000, endTime 5000 and mItemTime 2050 cause a
                            // seek to 5000. Both bounds are exclusive, so a position of exactly
                            // 2000 is not moved on that tick.
                            itemSeekTo(mSelectItem, mSelectItem.trimInfo.endTime);
                        }
                        sendEmptyMessageDelayed(WHAT_CHECK_TIME, 50);
                    }
                }
            } else {
                // Reached only by an item that is none of image, intro/outro or video. The
                // exception propagates out of the message loop.
                throw new IllegalStateException("Unknown type");
            }
        }
    };

    /**
     * A copy of the merge unit's items in play order, rebuilt by setItems. Every global progress
     * value is a sum taken in this order.
     */
    private List<MergeItem> mItems = new ArrayList<>();
    private MergeMediaPlayer mMediaPlayerContainer;
    /**
     * All item types share this one player, and it is set up again whenever the selected item
     * changes or a forced init is pending.
     */
    private MergeExoGLVideoView mMediaPlayer;
    private IntroOutroTemplateContainer mIntroOutroView;

    /**
     * Field initializers, including the polling handler, run before this body. initRenders then
     * applies the RENDER_ALL table, so every renderer starts with a known flag.
     */
    public MergeRender(MergeMediaPlayer mergeMediaPlayer) {
        mMediaPlayerContainer = mergeMediaPlayer;
        mMediaPlayer = mergeMediaPlayer.getVideoPlayer();
        mIntroOutroView = mergeMediaPlayer.getIntroOutroView();
        initRenders(mergeMediaPlayer);
    }

    private void initRenders(MergeMediaPlayer mergeMediaPlayer) {
        // Every renderer gets the same container. "Frame" and "Filter" are the keys that
        // setRenderMode, isRenderEnable and renderItemByRenderer expect for those two renderers.
        mRenderNeededMap = new HashMap<>();
        mRenderNeededMap.put("DisplayAreaRender", new DisplayAreaRender(mergeMediaPlayer));
        mRenderNeededMap.put("BackgroundRender", new BackgroundRender(mergeMediaPlayer));
        mRenderNeededMap.put("BGMRender", new BGMRender(mergeMediaPlayer));
        mRenderNeededMap.put("CropRender", new CropRender(mergeMediaPlayer));
        mRenderNeededMap.put("IntroOutroRender", new IntroOutroRender(mergeMediaPlayer));
        mRenderNeededMap.put("PictureRender", new PictureRender(mergeMediaPlayer));
        mRenderNeededMap.put("RotationRender", new RotationRender(mergeMediaPlayer));
        mRenderNeededMap.put("SubtitleRender", new SubtitleRender(mergeMediaPlayer));
        mRenderNeededMap.put("VideoAudioRender", new VideoAudioRender(mergeMediaPlayer));
        mRenderNeededMap.put("WaterMarkRender", new WaterMarkRender(mergeMediaPlayer));
        mRenderNeededMap.put("SpeedRender", new SpeedRender(mergeMediaPlayer));
        mRenderNeededMap.put("MosaicRender", new MosaicRender(mergeMediaPlayer));
        mRenderNeededMap.put("Frame",new FrameRender(mergeMediaPlayer));
        mRenderNeededMap.put("Filter",new FilterRender(mergeMediaPlayer));
        setRenderMode(mRenderMode);
    }

    /**
     * The name must be a key of mRenderNeededMap; for an unknown name, get returns null and the
     * call throws a NullPointerException.
     */
    private void setRenderEnable(String renderName, boolean enable) {
        mRenderNeededMap.get(renderName).enable(enable);
    }

    /**
     * Same precondition on the name as setRenderEnable.
     */
    public boolean isRenderEnable(String renderName) {
        return mRenderNeededMap.get(renderName).isEnable();
    }

    /**
     * Stores the mode and sets every renderer's flag from that mode's table. A value that matches
     * no constant only stores the mode and leaves all flags as they were. WaterMarkRender is
     * turned off in every table.
     */
    public void setRenderMode(int mode) {
        mRenderMode = mode;
        if (mRenderMode == RENDER_ALL) {
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", true);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", true);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", true);
            setRenderEnable("IntroOutroRender", true);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", true);
            setRenderEnable("Frame", true);
            setRenderEnable("Filter", true);

        } else if (mRenderMode == RENDER_COMMON_TOOLS_MODE) {
            // Differs from the RENDER_ALL table only in turning Filter off.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", true);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", true);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", true);
            setRenderEnable("IntroOutroRender", true);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", true);
            setRenderEnable("Frame", true);
            setRenderEnable("Filter", false);

        } else if (mRenderMode == RENDER_CANVAS_AND_BACKGROUND) {
            // Leaves only DisplayAreaRender, BackgroundRender, CropRender, RotationRender and
            // SpeedRender on.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", false);

        } else if (mRenderMode == RENDER_CROP_MODE) {
            // Leaves only RotationRender and SpeedRender on, so CropRender is off along with the
            // rest.
            setRenderEnable("DisplayAreaRender", false);
            setRenderEnable("BackgroundRender", false);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", false);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_TIMING){
            // Leaves only DisplayAreaRender, CropRender and RotationRender on; SpeedRender is off
            // as well.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", false);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", false);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_INTRO_OUTRO_DURATION){
            // Leaves only DisplayAreaRender and IntroOutroRender on.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", false);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", false);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", false);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", true);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", false);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_SUBTITLE){
            // Same as the common tools table, except that SubtitleRender is off.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", true);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", true);
            setRenderEnable("IntroOutroRender", true);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", true);
            setRenderEnable("Frame", true);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_PICTURE){
            // Same as the common tools table, except that PictureRender is off.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", true);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", true);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", true);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", true);
            setRenderEnable("Frame", true);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_MOSAIC){
            // Leaves DisplayAreaRender, CropRender, RotationRender and SpeedRender on, with
            // MosaicRender off.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", false);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", false);

        }else if (mRenderMode == RENDER_FRAME){
            // Leaves DisplayAreaRender, BackgroundRender, CropRender, RotationRender, SpeedRender,
            // Frame and Filter on.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", true);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", true);
            setRenderEnable("Filter", true);
        }else if (mRenderMode==RENDER_FILTER){
            // Same as the RENDER_FRAME table, except that SpeedRender and Frame are off.
            setRenderEnable("DisplayAreaRender", true);
            setRenderEnable("BackgroundRender", true);
            setRenderEnable("BGMRender", false);
            setRenderEnable("CropRender", true);
            setRenderEnable("SubtitleRender", false);
            setRenderEnable("RotationRender", true);
            setRenderEnable("PictureRender", false);
            setRenderEnable("IntroOutroRender", false);
            setRenderEnable("WaterMarkRender", false);
            setRenderEnable("SpeedRender", false);
            setRenderEnable("MosaicRender", false);
            setRenderEnable("Frame", false);
            setRenderEnable("Filter", true);
        }
    }

    public int getRenderMode() {
        return mRenderMode;
    }

    /**
     * Calls renderItem on every registered renderer with the current unit and the given id. This
     * loop does not check the enable flags.
     */
    public void renderItem(long uniqueId) {
        if (mMergeUnit == null) {
            return;
        }
        for (String key : mRenderNeededMap.keySet()) {
            mRenderNeededMap.get(key).renderItem(mMergeUnit, uniqueId);
        }
    }

    /**
     * Like renderItem, but for one renderer chosen by key. Unlike setRenderEnable, a null or
     * unknown name does nothing here.
     */
    public void renderItemByRenderer(long uniqueId, String tempRenderName) {
        if (mMergeUnit == null || tempRenderName == null) {
            return;
        }
        Render render = mRenderNeededMap.get(tempRenderName);
        if (render != null) {
            render.renderItem(mMergeUnit, uniqueId);
        }
    }

    /**
     * Called on each polling tick and after each selection, with the global progress.
     */
    private void renderProgress(long totalProgress) {
        for (String key : mRenderNeededMap.keySet()) {
            mRenderNeededMap.get(key).renderProgress(mMergeUnit, totalProgress);
        }
    }

    /**
     * Same loop, but keys found in ignored are skipped; ignored must not be null.
     */
    private void renderProgressIgnore(long totalProgress, List<String> ignored) {
        for (String key : mRenderNeededMap.keySet()) {
            if (ignored.contains(key)) {
                continue;
            }
            mRenderNeededMap.get(key).renderProgress(mMergeUnit, totalProgress);
        }
    }

    /**
     * setMergeUnit calls this before the items are reselected, so renderers see the new data
     * before the first renderProgress and renderItem for it.
     */
    private void renderWhenDataChanged(MergeUnit mergeUnit) {
        for (String key : mRenderNeededMap.keySet()) {
            mRenderNeededMap.get(key).renderWhenDataChanged(mergeUnit);
        }
    }

    public void setMergeUnit(MergeUnit mergeUnit) {
        // Delegates with no forced init.
        setMergeUnit(mergeUnit, false);
    }

    public void setMergeUnit(MergeUnit mergeUnit, boolean forceInitialWhenSelect) {
        // -1 means no preselected id; setItems acts only on ids of 0 or more.
        setMergeUnit(mergeUnit, -1, forceInitialWhenSelect);
    }

    /**
     * With a null unit, only the stored unit and the force flag change, and mItems and the
     * selection stay as they were. Otherwise the items are replaced and one item is selected and
     * rendered, which consumes the force flag.
     */
    public void setMergeUnit(MergeUnit mergeUnit, long preSelectItemUniqueId, boolean forceInitialWhenSelect) {
        mMergeUnit = mergeUnit;
        mForceInitial = forceInitialWhenSelect;
        if (mMergeUnit != null) {
            renderWhenDataChanged(mMergeUnit);

            setItems(mMergeUnit.mergeItems, preSelectItemUniqueId);
        }
    }

    /**
     * Affects only later conversions; mItemTime and the current selection are not recomputed.
     */
    public void setTranslationMode(int translationMode) {
        mTranslationMode = translationMode;
    }

    public int getTranslationMode() {
        return mTranslationMode;
    }

    /**
     * Listeners are called synchronously, in the order they were added.
     */
    private void setItemStatus(int status, boolean notiyfStatus) {
        mItemStatus = status;
        if (notiyfStatus) {
            notifyStatus();
        }
    }

    public int getStatus() {
        return mItemStatus;
    }

    /**
     * Does nothing while playing or with no selected item. Otherwise the selected item starts from
     * mItemTime.
     */
    public void start() {
        if (getStatus() == STATUS_PLAYING) {
            return;
        }
        RecorderLog.logInfo(TAG, "start");
        if (mSelectItem == null) {
            return;
        }
        itemStart(mSelectItem);
    }

    /**
     * Only PAUSED is skipped, so in STOP this still runs itemPause and moves the status to PAUSED.
     */
    public void pause() {
        if (getStatus() == STATUS_PAUSED) {
            return;
        }

        RecorderLog.logInfo(TAG, "pause");
        if (mSelectItem == null) {
            return;
        }
        itemPause(mSelectItem);
    }

    /**
     * Acts only from PAUSED or STOP. It resumes the selected item at mItemTime and restarts
     * polling.
     */
    public void resume() {
        if (getStatus() == STATUS_PAUSED || getStatus() == STATUS_STOP) {
            RecorderLog.logInfo(TAG, "resume");
            if (mSelectItem == null) {
                return;
            }
            itemResume(mSelectItem);
        }
    }

    /**
     * pause runs first, so listeners can see PAUSED and then STOP before this returns.
     */
    public void release() {
        RecorderLog.logInfo(TAG, "release");
        pause();
        mMediaPlayer.release();
        setItemStatus(STATUS_STOP, true);
    }

    /**
     * For every item type, the status becomes PLAYING and polling starts after the type-specific
     * start call.
     */
    private void itemStart(MergeItem item) {
        if (item.isVideo()) {
            startVideo(item);
        } else if (item.isImage()) {
            startImage(item);
        } else if (item.isIntroOrOutro()) {
            startIntroOutro(item);
        }
        setItemStatus(STATUS_PLAYING, true);
        startCheck();
    }

    private void startVideo(MergeItem item) {
        RecorderLog.logInfo(TAG, "startVideo, path is:" + item.path + " uniqueId is:" + item.uniqueId);
        // If the player holds another path and is in a playback state, nothing is started here;
        // itemStart still sets PLAYING and starts polling.
        if (!TextUtils.equals(item.path, mMediaPlayer.getVideoPath()) && mMediaPlayer.isInPlaybackState()) {
            return;
        }
        // mItemTime is truncated to int for the player. The trim end time is passed to start,
        // where images and intro/outro items pass their duration.
        mMediaPlayer.seekTo((int) mItemTime);
        mMediaPlayer.start(item.trimInfo.endTime);
    }

    private void startImage(MergeItem item) {
        RecorderLog.logInfo(TAG, "startImage");
        // An image plays as a timed still: the player gets the item's duration before seeking and
        // starting.
        mMediaPlayer.setImageDuration(item.getDuration());
        mMediaPlayer.seekTo((int) mItemTime);
        mMediaPlayer.start(item.getDuration());
    }

    private void startIntroOutro(MergeItem item) {
        RecorderLog.logInfo(TAG, "startIntroOutro");
        // Played the same way as an image, timed by the item's duration.
        mMediaPlayer.setImageDuration(item.getDuration());
        mMediaPlayer.seekTo((int) mItemTime);
        mMediaPlayer.start(item.getDuration());
    }

    /**
     * Picks the player setup by type; an item of none of the three types gets no setup.
     */
    private void itemInit(MergeItem item) {
        RecorderLog.logInfo(TAG, "init item.." + item);
        if (item.isVideo()) {
            initVideoPlayer(item);
        } else if (item.isImage()) {
            initImagePlayer(item);
        } else if (item.isIntroOrOutro()) {
            initIntroOutroPlayer(item);
        }
    }

    /**
     * The listeners capture this item, so callbacks report the item they were installed for, and
     * each init replaces them. On an error, the prepared listener is cleared first. The error is
     * reported handled (true), with polling stopped and STOP set, only when an ErrorListener
     * exists; otherwise false is returned and the status is not changed.
     */
    private void initMergePlayerListener(MergeItem item) {
        mMediaPlayer.setOnPreparedListener((flag, player) -> {
            if (mPrepareListener != null) {
                mPrepareListener.onPrepared(item);
            }
        });
        mMediaPlayer.setOnErrorListener((flag, player, e) -> {
            mMediaPlayer.setOnPreparedListener(null);
            if (mErrorListener != null) {
                stopCheck();
                setItemStatus(STATUS_STOP, true);
                mErrorListener.onError(item);
                return true;
            }
            return false;
        });

        // Player completion leads to the same onItemComplete path as the polling end test.
        mMediaPlayer.setOnCompletionListener((flag, player) -> onItemComplete());
    }

    /**
     * onPreparing fires before playback stops. The listeners are installed before the new path is
     * set, so they are in place when the new source loads.
     */
    private void initVideoPlayer(MergeItem item) {
        if (mPrepareListener != null) {
            mPrepareListener.onPreparing(item);
        }
        mMediaPlayer.stopPlayback();
        initMergePlayerListener(item);
        mMediaPlayer.setVideoPath(item.path);
    }

    private void initImagePlayer(MergeItem item) {
        if (mPrepareListener != null) {
            mPrepareListener.onPreparing(item);
        }
        mMediaPlayer.stopPlayback();
        initMergePlayerListener(item);
        // getDisplayHeightByMode returns a Size, and its area goes with the path; for example,
        // 1080 by 1920 gives 2073600.
        Size recommendSize = mMediaPlayerContainer.getDisplayHeightByMode();
        mMediaPlayer.setImagePath(item.path, recommendSize.getWidth() * recommendSize.getHeight());
    }

    /**
     * Unlike video and image setup, this sends no onPreparing callback. The overlay gets the intro
     * or outro info, then the player shows a template image or a local bitmap, both with
     * DisplayType.CROP.
     */
    private void initIntroOutroPlayer(MergeItem item) {
        mMediaPlayer.stopPlayback();
        initMergePlayerListener(item);
        if (item.isIntro()) {
            mIntroOutroView.setIntroInfo(item.introOutroInfo);
        } else {
            mIntroOutroView.setOutroInfo(item.introOutroInfo);
        }

        // A non-empty template name picks the vertical or horizontal template path by isVertical.
        // An empty or null name falls back to localSelectedBitmap.
        if (!TextUtils.isEmpty(item.introOutroInfo.templateName)) {
            String path;
            if (item.introOutroInfo.isVertical) {
                path = item.introOutroInfo.vTemplatePath;
            } else {
                path = item.introOutroInfo.hTemplatePath;
            }
            Size recommendSize = mMediaPlayerContainer.getDisplayHeightByMode();
            mMediaPlayer.setImagePath(path, recommendSize.getWidth() * recommendSize.getHeight(), DisplayType.CROP);
        } else {
            mMediaPlayer.setImageBitmap(item.introOutroInfo.localSelectedBitmap, DisplayType.CROP);
        }
    }

    /**
     * Does nothing for null. Polling stops before the status becomes PAUSED, so no further tick
     * fires for this item.
     */
    private void itemPause(MergeItem item) {
        if (item == null) {
            return;
        }
        RecorderLog.logInfo(TAG, "itemPause, path is:" + item.path + " uniqueId is:" + item.uniqueId);
        if (item.isVideo()) {
            pauseVideo(item);
        } else if (item.isImage()) {
            pauseImage(item);
        } else if (item.isIntroOrOutro()) {
            pauseIntroOutro(item);
        }
        stopCheck();
        setItemStatus(STATUS_PAUSED, true);
    }

    private void pauseVideo(MergeItem item) {
        RecorderLog.logInfo(TAG, "pauseVideo");
        // Same guard as startVideo: if another path is loaded and playing, pause is not called,
        // but itemPause still stops polling and sets PAUSED.
        if (!TextUtils.equals(item.path, mMediaPlayer.getVideoPath()) && mMediaPlayer.isInPlaybackState()) {
            return;
        }
        mMediaPlayer.pause();

    }

    private void pauseImage(MergeItem item) {
        RecorderLog.logInfo(TAG, "pauseImage");
        mMediaPlayer.pause();
    }

    private void pauseIntroOutro(MergeItem item) {
        mMediaPlayer.pause();
    }

    /**
     * Does nothing for null. Every type resumes the shared player at mItemTime, then the status
     * becomes PLAYING and polling restarts.
     */
    private void itemResume(MergeItem item) {
        if (item == null) {
            return;
        }
        RecorderLog.logInfo(TAG, "itemResume, path is:" + item.path + " uniqueId is:" + item.uniqueId);
        if (item.isVideo()) {
            resumeVideo(item);
        } else if (item.isImage()) {
            resumeImage(item);
        } else if (item.isIntroOrOutro()) {
            resumeIntroOutro(item);
        }
        setItemStatus(STATUS_PLAYING, true);
        startCheck();
    }

    private void resumeVideo(MergeItem item) {
        mMediaPlayer.resume((int) mItemTime);
    }

    private void resumeImage(MergeItem item) {
        mMediaPlayer.resume((int) mItemTime);
    }

    private void resumeIntroOutro(MergeItem item) {
        mMediaPlayer.resume((int) mItemTime);
    }

    /**
     * The status is read once, so every listener gets the same value even if a listener changes
     * it.
     */
    private void notifyStatus() {
        int status = getStatus();
        for (StatusListener statusListener : mStatusListeners) {
            statusListener.onStatus(status);
        }
    }

    /**
     * A listener already present, judged by equals, is not added again, so it is notified once per
     * change.
     */
    public void addStatusListener(StatusListener listener) {
        if (!mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        mStatusListeners.remove(listener);
    }

    public interface StatusListener {
        void onStatus(int status);
    }

    public interface ErrorListener {
        void onError(MergeItem runningItem);
    }

    /**
     * Only one ErrorListener is held, and a later call replaces the earlier one. Without it,
     * player errors are returned as unhandled.
     */
    private ErrorListener mErrorListener;

    public void setErrorListener(ErrorListener errorListener) {
        RecorderLog.logInfo(TAG, "setErrorListener");
        mErrorListener = errorListener;
    }

    public interface PrepareListener {
        void onPreparing(MergeItem runningItem);

        void onPrepared(MergeItem runningItem);
    }

    /**
     * onPreparing fires for video and image items only. onPrepared comes from the player's
     * prepared callback for any type.
     */
    private PrepareListener mPrepareListener;

    public void setPreparedListener(PrepareListener preparedListener) {
        RecorderLog.logInfo(TAG, "setPreparedListener");
        mPrepareListener = preparedListener;
    }

    public interface CompletedListener {
        void onCompleted();
    }

    /**
     * Called after the last item finishes, once the first item has been selected again and left
     * paused.
     */
    private CompletedListener mCompletedListener;

    public void setCompletedListener(CompletedListener completedListener) {
        RecorderLog.logInfo(TAG, "setCompletedListener");
        mCompletedListener = completedListener;
    }

    /**
     * Makes the next selectItem set up the player even when the same item is selected.
     * setMergeUnit and onItemComplete set it, and selectItem clears it.
     */
    private boolean mForceInitial;

    private void ensureStatusNotPlaying() {
    }

    /**
     * Dispatches by type; every branch seeks the shared player to the time truncated to int.
     */
    private void itemSeekTo(MergeItem item, long time) {
        if (item.isVideo()) {
            videoSeekTo(time);
        } else if (item.isImage()) {
            imageSeekTo(time);
        } else if (item.isIntroOrOutro()) {
            introOutroSeekTo(time);
        }
    }

    private void videoSeekTo(long time) {
        mMediaPlayer.seekTo((int) time);
    }

    private void imageSeekTo(long time) {
        mMediaPlayer.seekTo((int) time);
    }

    private void introOutroSeekTo(long time) {
        mMediaPlayer.seekTo((int) time);
    }

    /**
     * Looks up the running item by equals. If it is not in mItems, nothing happens. Otherwise the
     * force flag is set, so a one-item list that wraps to itself still sets up the player again.
     */
    private void onItemComplete() {
        MergeItem runningItem = mSelectItem;
        int index = mItems.indexOf(runningItem);
        RecorderLog.logInfo(TAG, "onItemComplete, index:" + index + ", item:" + runningItem);
        if (index == -1) {
            return;
        }
        mForceInitial = true;
        // From the polling tick, the item is already PAUSED, so this returns early. From the
        // player's completion callback, it pauses the item here.
        pause();
        // Example with three items: finishing index 1 selects index 2 and starts it, while
        // finishing index 2 selects index 0, leaves it paused and calls onCompleted.
        if (index == mItems.size() - 1) {
            if (!mItems.isEmpty()) {
                selectItem(mItems.get(0));
            }
            if (mCompletedListener != null) {
                mCompletedListener.onCompleted();
            }
            return;
        }
        if (index < mItems.size() - 1) {
            selectItem(mItems.get(index + 1));
            start();
        }
    }

    private ProgressListener mProgressListener;

    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Removing first keeps a single pending tick, so repeated starts or resumes do not stack
     * polling chains.
     */
    private void startCheck() {
        handler.removeMessages(WHAT_CHECK_TIME);
        handler.sendEmptyMessageDelayed(WHAT_CHECK_TIME, 50);
    }

    private void stopCheck() {
        handler.removeMessages(WHAT_CHECK_TIME);
    }

    /**
     * Sum of each item's maximum progress; for example, items of 3000 and 5000 give 8000, and an
     * empty list gives 0.
     */
    public long getMaxProgress() {
        long progress = 0;
        for (MergeItem item : mItems) {
            progress += MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, item);
        }
        return progress;
    }

    /**
     * Example with maxima 3000 and 5000, the second item selected, and its time translating to
     * 1200: the result is 4200. The accumulator is an int, so totals past Integer.MAX_VALUE wrap.
     * If mSelectItem is not in mItems, the result is the sum of all maxima.
     */
    public long getCurrentProgress() {
        int currentProgress = 0;
        for (int i = 0; i < mItems.size(); i++) {
            MergeItem item = mItems.get(i);
            if (mSelectItem == item) {
                currentProgress += MergeTimeTranslation.translateTimeToProgress(mTranslationMode, item, mItemTime);
                break;
            } else {
                currentProgress += MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, item);
            }
        }
        return currentProgress;
    }

    /**
     * Follows the order of mItems, and each value is cast to int.
     */
    public List<Integer> getItemMaxProgressList() {
        List<Integer> list = new ArrayList<>(mItems.size());
        for (MergeItem item : mItems) {
            list.add((int) MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, item));
        }
        return list;
    }

    /**
     * Public, so callers can refresh mItemTime outside the polling tick.
     */
    public void updateItemTimeByPlayer() {
        mItemTime = mMediaPlayer.getCurrentPosition();
    }

    /**
     * Pauses if playing, then walks the items and subtracts each maximum until the rest fits.
     * Example with maxima 3000 and 5000 and progress 4200: 4200 exceeds 3000, which leaves 1200,
     * and that fits the second item. Exactly 3000 selects the first item at its end.
     */
    public void seekTo(int progress) {
        if (getStatus() == STATUS_PLAYING) {
            pause();
        }
        ensureStatusNotPlaying();

        long maxProgress = 0;
        MergeItem selectItem = null;
        for (MergeItem item : mItems) {
            maxProgress = MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, item);
            if (progress <= maxProgress) {
                selectItem = item;
                break;
            } else {
                progress -= maxProgress;
            }
        }
        // A progress past the sum of all maxima, or an empty list, selects nothing and sets STOP.
        if (selectItem == null) {
            setItemStatus(STATUS_STOP, true);
            return;
        }
        // progress is now local to selectItem, and selectItem converts it to item time.
        selectItem(selectItem, progress, false);
    }

    /**
     * Reads mItemTime, so the caller must set it first.
     */
    private void seekToForSelectItem() {
        RecorderLog.logInfo(TAG, "seekToForSelectItem");
        if (mSelectItem == null) {
            return;
        }
        itemSeekTo(mSelectItem, mItemTime);
    }

    /**
     * Precedence: the preselected id if it is 0 or more, else the current selection's id, else the
     * first item. Matching is by id, so a new object with the same id is found again, and an
     * unknown id falls back to the first item. With an empty list nothing is selected and
     * mSelectItem keeps its previous value.
     */
    private void setItems(List<MergeItem> items, long preSelectItemUniqueId) {
        mItems.clear();
        mItems.addAll(items);
        if (preSelectItemUniqueId >= 0) {
            selectItem(preSelectItemUniqueId);
        } else if (mSelectItem != null) {
            selectItem(mSelectItem.uniqueId);
        } else if (!mItems.isEmpty()) {
            selectItem(mItems.get(0));
        }
    }

    private void selectItem(MergeItem selectItem) {
        // Progress 0 is the start of the item's translated range.
        selectItem(selectItem, 0, false);
    }

    /**
     * Order matters: set up the player, switch the layer, set mItemTime, then seek, so the seek
     * uses the new time on a player that already holds the new source.
     */
    private void selectItem(MergeItem selectItem, int selectedProgress, boolean itemInit) {
        RecorderLog.logInfo(TAG, "selectItem");
        ensureStatusNotPlaying();
        // Compared by reference, not equals.
        boolean isItemChanged = mSelectItem != selectItem;
        // If the item is the same, it is not initialized again unless [mForceInitial] is true; [mForceInitial] is then reset to [false]
        boolean initSelectItem = isItemChanged || mForceInitial;
        mForceInitial = false;
        mSelectItem = selectItem;
        if (initSelectItem) {
            itemInit(selectItem);
        }
        // The layer is switched only when the item actually changes, since a forced init keeps the
        // current item type.
        if (isItemChanged) {
            changeLayer(selectItem);
        }
        // change time before seek to for select item
        mItemTime = MergeTimeTranslation.translateProgressToTime(mTranslationMode, selectItem, selectedProgress);
        // Called only on a real change; reselecting the same item, even with a forced init, does
        // not notify.
        if (isItemChanged && mSelectItemListener != null) {
            mSelectItemListener.onItemSelected(selectItem);
        }
        // Adds up the maxima of earlier items and seeks once the item is reached. With maxima 3000
        // and 5000, selecting the second item at 1200 gives 4200. An item not in mItems gets no
        // seek, and the total covers all items.
        int totalProgress = 0;
        for (MergeItem item : mItems) {
            if (selectItem == item) {
                seekToForSelectItem();
                break;
            } else {
                totalProgress += MergeTimeTranslation.translateDurationToMaxProgress(mTranslationMode, item);
            }
        }
        totalProgress += selectedProgress;
        RecorderLog.logInfo(TAG, "selectItem the total progress is:" + totalProgress);
        if (mProgressListener != null) {
            // The listener gets this method's itemInit argument; every caller in this class passes
            // false.
            mProgressListener.onProgress(totalProgress, itemInit);
        }
        renderProgress(totalProgress);
        renderItem(mSelectItem.uniqueId);
    }

    /**
     * Matches the first item with an equal uniqueId. With no match it falls back to the first
     * item, and with an empty list it does nothing.
     */
    public void selectItem(long uniqueId) {
        ensureStatusNotPlaying();
        for (MergeItem item : mItems) {
            if (item.uniqueId == uniqueId) {
                selectItem(item);
                return;
            }
        }
        if (!mItems.isEmpty()) {
            selectItem(mItems.get(0));
        }
    }

    public MergeItem getSelectedItem() {
        return mSelectItem;
    }

    public interface SelectItemListener {
        void onItemSelected(MergeItem selectItem);
    }

    private SelectItemListener mSelectItemListener;

    public void setSelectItemListener(SelectItemListener selectItemListener) {
        mSelectItemListener = selectItemListener;
    }

    public interface ChangeLayerListener {
        void onVideoStartChange();
        void onImageStartChange();
    }

    private ChangeLayerListener mChangeLayerListener;

    public void setOnChangeLayerListener(ChangeLayerListener changeLayerListener) {
        mChangeLayerListener = changeLayerListener;
    }

    /**
     * Does nothing for null and throws if the player or overlay is missing. Both come from the
     * container in the constructor.
     */
    private void changeLayer(MergeItem item) {
        if (item == null) {
            return;
        }

        if (mMediaPlayer == null) {
            throw new IllegalStateException("You forgot to set VideoPlayer");
        }

        if (mIntroOutroView == null) {
            throw new IllegalStateException("You forgot to set IntroOutroPlayer");
        }

        // The video player is always shown. Intro and outro items add the overlay over it, while
        // videos and images remove the overlay.
        showVideoPlayer();
        if (item.isVideo() || item.isImage()) {
            hideIntroOutroPlayer();
        } else if (item.isIntroOrOutro()) {
            showIntroOutroPlayer();
        }
    }

    private void showVideoPlayer() {
        mMediaPlayer.showVideoPlayer();
    }

    /**
     * Visibility is set only when it differs.
     */
    private void showIntroOutroPlayer() {
        if (mIntroOutroView.getVisibility() != View.VISIBLE) {
            mIntroOutroView.setVisibility(View.VISIBLE);
        }
    }

    private void hideVideoPlayer() {
        mMediaPlayer.hideVideoPlayer();
    }

    /**
     * Visibility is set only when it is currently VISIBLE, and it becomes GONE.
     */
    private void hideIntroOutroPlayer() {
        if (mIntroOutroView.getVisibility() == View.VISIBLE) {
            mIntroOutroView.setVisibility(View.GONE);
        }
    }
}
