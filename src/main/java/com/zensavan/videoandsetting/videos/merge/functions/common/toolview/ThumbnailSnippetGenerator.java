/*
 * Splits a merge unit into thumbnail snippets and loads their images on a background thread.
 * calculateSnippet cuts each item's progress range into chunks of up to 2000, giving each chunk a
 * pixel width and the source time of its first frame. postGenerateThumbnail queues one message per
 * adapter position to a HandlerThread. There, images are decoded and video frames are grabbed
 * through a cache of frame grabbers, and each result is set on the main thread only if the holder
 * still shows that position. pause and resume gate the worker through a shared lock, and release
 * stops the thread.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeTimeTranslation;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack.PictureWallRecyclerView;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.pelvalix.recorder.media.VideoFrameGrabber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailSnippetGenerator {

    protected static final String TAG = "ToolView";
    /**
     * This value is negative, so it never clashes with a message keyed by a non-negative adapter
     * position.
     */
    private static final int MSG_RELEASE = -100;

    /**
     * Each calculateSnippet call clears and refills this same list, so a caller holding the
     * returned list sees it change.
     */
    private ArrayList<SnippetInfo> mSnippetInfos = new ArrayList<>();
    private ImageGetHandler mThumbGetHandler;
    private int mGrabMaxSmallWidth;
    /**
     * A MergeTimeTranslation mode used for every time and progress mapping.
     */
    private int mTimeTranslation;
    /**
     * Guards mPaused, which the worker thread waits on and the caller's thread sets.
     */
    private final Object mPauseLock = new Object();
    private boolean mPaused = false;

    public ThumbnailSnippetGenerator(Context context, int timeTranslation) {
        this.mGrabMaxSmallWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        this.mTimeTranslation = timeTranslation;
    }

    /**
     * Creates the worker thread once. Until then, postGenerateThumbnail and release do nothing.
     */
    public void start() {
        if (mThumbGetHandler == null) {
            HandlerThread thread = new HandlerThread("ToolImageGetHandler");
            thread.start();
            mThumbGetHandler = new ImageGetHandler(thread.getLooper());
        }
    }

    public List<SnippetInfo> calculateSnippet(MergeUnit mergeUnit, double showWidthPerMs) {
        final int snippetMaxShowDuration = 2000;

        mSnippetInfos.clear();

        for (int j = 0; j < mergeUnit.mergeItems.size(); j++) {
            MergeItem item = mergeUnit.mergeItems.get(j);
            // Example: a maxProgress of 4500 at 0.05 px per ms gives snippets of 2000, 2000 and
            // 500 progress. They are 100, 100 and 25 px wide and start at progress 0, 2000 and
            // 4000.
            int maxProgress = (int) MergeTimeTranslation.translateDurationToMaxProgress(mTimeTranslation, item);
            int curProgress = 0;

            while (curProgress < maxProgress) {
                SnippetInfo snippetInfo = new SnippetInfo();
                if (item.isIntroOrOutro()) {
                    IntroOutroInfo introOutroInfo = item.introOutroInfo;
                    if (introOutroInfo == null) {
                        // skip this item, progress would never advance
                        break;
                    }
                    String path = introOutroInfo.localSelectedBitmapPath;
                    // Template pictures use the vertical or horizontal template path, and other
                    // picture types keep the locally selected path.
                    if (introOutroInfo.pictureType == IntroOutroInfo.PICTURE_TYPE_TEMPLATE) {
                        path = introOutroInfo.isVertical ? introOutroInfo.vTemplatePath :
                                introOutroInfo.hTemplatePath;
                    }

                    snippetInfo.path = path;
                } else {
                    snippetInfo.path = item.path;
                }
                snippetInfo.type = item.type;
                snippetInfo.uniqueId = item.uniqueId;
                // Converts the chunk's starting progress to source time, so the thumbnail shows
                // the frame where that chunk begins.
                snippetInfo.time = MergeTimeTranslation.translateProgressToTime(mTimeTranslation, item, curProgress);

                int restDuration = maxProgress - curProgress;
                if (restDuration >= snippetMaxShowDuration) {
                    snippetInfo.width = (int) (snippetMaxShowDuration * showWidthPerMs);
                    curProgress += snippetMaxShowDuration;
                } else {
                    snippetInfo.width = (int) (restDuration * showWidthPerMs);
                    curProgress = maxProgress;
                }

                mSnippetInfos.add(snippetInfo);
            }
        }

        return mSnippetInfos;
    }

    /**
     * The holder's old position is dequeued so a recycled holder does not receive its previous
     * request, and the new position is dequeued to avoid duplicates. The message's what is the
     * position and its obj is the holder.
     */
    public void postGenerateThumbnail(PictureWallRecyclerView.ImageViewHolder holder, int position) {
        if (mThumbGetHandler == null) return;
        mThumbGetHandler.removeMessages(holder.lastPosition);
        holder.lastPosition = position;
        mThumbGetHandler.removeMessages(position);
        mThumbGetHandler.obtainMessage(position, holder).sendToTarget();
    }

    /**
     * Interrupting the worker wakes it if it is blocked in the pause wait, which makes
     * handleMessage return. The queue is then cleared and MSG_RELEASE is left as the last message,
     * which frees the grabbers and quits the looper.
     */
    public void release() {
        if (mThumbGetHandler == null) return;
        Thread thread = mThumbGetHandler.getLooper().getThread();
        thread.interrupt();
        mThumbGetHandler.removeCallbacksAndMessages(null);
        mThumbGetHandler.sendEmptyMessage(MSG_RELEASE);
    }

    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
            mPauseLock.notifyAll();
        }
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    /**
     * Runs on the worker thread and owns every grabber. Grabbers are cached by item id, but only
     * the last-used one keeps a live decoder.
     */
    protected class ImageGetHandler extends Handler {
        private LongSparseArray<VideoFrameGrabber> mThumbGrabberArray = new LongSparseArray<>();
        private boolean mReleased = false;
        private long lastGrabberId = -1;

        ImageGetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // After release, every other message is ignored.
            if (msg.what == MSG_RELEASE) {
                mReleased = true;
                releaseThumbGrabbers();
                return;
            }
            if (mReleased) return;
            // A paused worker frees its active decoder before waiting, so no decoder is held while
            // paused.
            synchronized (mPauseLock) {
                releaseDecoderIfPaused();

                try {
                    while (mPaused) {
                        mPauseLock.wait();
                    }
                } catch (InterruptedException e) {
                    // interrupt to clear message queue when paused
                    return;
                }
            }

            PictureWallRecyclerView.ImageViewHolder holder = (PictureWallRecyclerView.ImageViewHolder) msg.obj;
            RecorderLog.logInfo(TAG, "handleMessage pos:" + msg.what);
            fetchAndRenderToHolder(msg.what, holder);
        }

        /**
         * The grabber stays cached. Clearing lastGrabberId makes the next getThumbGrabber call run
         * setupDecoder on it again.
         */
        private void releaseDecoderIfPaused() {
            if (mPaused) {
                VideoFrameGrabber grabber = mThumbGrabberArray.get(lastGrabberId);
                if (grabber != null) {
                    grabber.release();
                }
                lastGrabberId = -1;
            }
        }

        private void fetchAndRenderToHolder(int position, PictureWallRecyclerView.ImageViewHolder holder) {
            String type = holder.type;
            Bitmap bitmap = null;

            // Types other than these four produce no bitmap, and nothing is shown.
            if ("image".equals(type)) {
                bitmap = generateImageThumb(holder.path);
            } else if ("video".equals(type)) {
                bitmap = generateVideoThumb(holder.path, holder.uniqueId, holder.time);
            } else if ("intro".equals(type) || "outro".equals(type)) {
                bitmap = generateIntroOutroThumb(holder.path);
            }

            if (bitmap == null) return;
            final Bitmap finalBitmap = bitmap;
            ThreadHelper.runOnMain(()->{
                // The holder may have been rebound to another position while decoding ran, so a
                // stale bitmap is dropped.
                if (holder.getAdapterPosition() == position) {
                    holder.imageView.setImageBitmap(finalBitmap);
                }
            });
        }

        private Bitmap generateIntroOutroThumb(String path) {
            return BitmapUtils.decodeBitmap(path, mGrabMaxSmallWidth * mGrabMaxSmallWidth);
        }

        private Bitmap generateImageThumb(String path) {
            return BitmapUtils.decodeBitmap(path, mGrabMaxSmallWidth * mGrabMaxSmallWidth);
        }

        private Bitmap generateVideoThumb(String path, long uniqueId, long time) {
            VideoFrameGrabber grabber = getThumbGrabber(path, uniqueId);

            if (grabber == null) return null;
            // Scales the millisecond snippet time by 1000 for the grabber.
            return grabber.getThumbnailAt(time * 1000, false);
        }

        private VideoFrameGrabber getThumbGrabber(String path, long uniqueId) {
            VideoFrameGrabber grabber = mThumbGrabberArray.get(uniqueId);
            RecorderLog.logInfo(TAG, "curItem.uniqueId:" + uniqueId + " grabber:" + grabber);
            // Switching items releases the previous item's decoder and then opens this item or
            // runs setup on it again. If opening fails, nothing is cached but lastGrabberId still
            // becomes this id, so later requests for the same item return null until another item
            // is used.
            if (uniqueId != lastGrabberId) {
                VideoFrameGrabber lastGrabber = mThumbGrabberArray.get(lastGrabberId);
                if (lastGrabber != null) lastGrabber.release();
                if (grabber == null) {
                    try {
                        grabber = new VideoFrameGrabber();
                        grabber.setGrabMaxSmallWidth(mGrabMaxSmallWidth);
                        grabber.setDataSource(path);
                        mThumbGrabberArray.put(uniqueId, grabber);
                    } catch (IOException e) {
                        grabber = null;
                    }
                } else {
                    grabber.setupDecoder();
                }
                lastGrabberId = uniqueId;
            }

            return grabber;
        }

        /**
         * Quitting the looper ends the worker thread, so this handler does no more work after
         * this.
         */
        private void releaseThumbGrabbers() {
            RecorderLog.logInfo(TAG, "release thumb grabbers");
            for (int i = 0; i < mThumbGrabberArray.size(); i++) {
                VideoFrameGrabber grabber = mThumbGrabberArray.valueAt(i);
                if (grabber != null) {
                    grabber.releaseThumbGrabber();
                }
            }
            mThumbGrabberArray.clear();
            getLooper().quitSafely();
        }
    }

    /**
     * width is in pixels and time is source time in milliseconds. type holds the item's type
     * string, which fetchAndRenderToHolder matches against image, video, intro and outro.
     */
    public class SnippetInfo {
        public int width;
        public String path;
        public long uniqueId;
        public String type;
        public long time;
    }
}
