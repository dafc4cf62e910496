/*
 * Queues video repair jobs keyed by the broken file's path and runs them strictly one at a time. A
 * repair call either reuses the queued item for that path or appends a new one, then starts it if
 * nothing is running. Each item runs a VideoRepairer on a background thread through ThreadHelper.
 * That repairer's callbacks are relayed to the caller's ProgressListener on the main thread. On
 * stop, error or cancel, finishItem drops the item and starts the next head of the queue, so the
 * queue drains by itself.
 */
package com.zensavan.videoandsetting.videos.repair;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * 视频修复.
 * 此类负责将多个修复项加入队列中，以便逐个完成视频修复，不产生干扰。如果中途有其它的视频需要修复，加入修复队列即可。
 */
public class VideoRepairManager {
    /**
     * Every notify method posts through mHandler, so these callbacks always arrive on the main
     * thread, in posting order.
     */
    public interface ProgressListener {
        void onStart();

        void onProgress(int progress);

        void onStop(String newPath);

        void onError(Exception e);

        void onCancelled();
    }

    private Context mContext;
    /**
     * Links one VideoRepairer to one RepairItem; the stop, error and cancel paths each end in
     * finishItem, which is what moves the queue forward.
     */
    private class RepairItemOnRepairListener implements VideoRepairer.OnRepairListener {
        RepairItem mItem;

        RepairItemOnRepairListener(RepairItem item) {
            mItem = item;
        }

        @Override
        public void onStart(VideoRepairer repairer) {
            mIsAnyItemRepairing = true;
            mItem.notifyListenerOnStart();
        }

        @Override
        public void onProgress(VideoRepairer repairer, int progress) {
            mItem.notifyListenerOnProgress(progress);
        }

        @Override
        public void onStop(VideoRepairer repairer, String newVideoPath) {
            // On success the broken source file is deleted before the listener receives the path
            // of the repaired copy.
            FileUtils.deleteFile(new File(mItem.path));
            mItem.notifyListenerOnStop(newVideoPath);
            finishItem(mItem);
        }

        @Override
        public void onError(VideoRepairer repairer, Exception e) {
            mItem.notifyListenerOnError(e);
            finishItem(mItem);
        }

        @Override
        public void onCancel(VideoRepairer repairer) {
            mItem.notifyListenerOnCancel();
            finishItem(mItem);
        }
    }


    /**
     * One queued job; equals and hashCode use only path, so LinkedList.remove in finishItem and
     * cancel matches items by path.
     */
    private class RepairItem {
        private String path;
        private boolean forceRepair;
        private VideoRepairer mp4Repairer;
        private ProgressListener listener;
        private VideoRepairer.Orientation orientation;
        //当前的进度，为-1则代表未开始
        private int mCurrentProgress = -1;

        /**
         * Replaces rather than adds: a later repair call for the same path takes over the
         * callbacks, and the earlier listener hears nothing more.
         */
        private void setProgressListener(ProgressListener l) {
            listener = l;
        }

        private void clearListeners() {
            listener = null;
        }

        private void notifyListenerOnStart() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderLog.logInfo(TAG, "notifyListenerOnStart:" + path);
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
        }

        private void notifyListenerOnProgress(int progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress is stored inside the posted runnable, on the main thread, so
                    // notifyListenerWithCurrentProgress reads a value written on that same thread.
                    mCurrentProgress = progress;
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });
        }

        /**
         * 需要立即获得最新进度时使用，会顺序加入到消息队列中
         */
        private void notifyListenerWithCurrentProgress() {
            // Going through the same main-thread queue means a newly attached listener gets the
            // stored value before any progress posted after this call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(mCurrentProgress);
                    }
                }
            });
        }

        private void notifyListenerOnStop(final String newPath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderLog.logInfo(TAG, "notifyListenerOnStop:" + newPath);
                    if (listener != null) {
                        listener.onStop(newPath);
                    }
                }
            });
        }

        private void notifyListenerOnError(final Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderLog.logInfo(TAG, "notifyListenerOnError:" + path);
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            });
        }

        private void notifyListenerOnCancel() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderLog.logInfo(TAG, "notifyListenerOnCancel:" + path);
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        }

        /**
         * The busy flag is set before handing off, so a repair call that arrives before the
         * background thread runs only queues its item.
         */
        private void repairInner() {
            mIsAnyItemRepairing = true;
            ThreadHelper.execute(() -> repairInnerImpl());
        }

		private void repairInnerImpl() {
			// An empty or missing path fails the item at once, and finishItem then starts the next
			// queued item.
			if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
				notifyListenerOnError(new FileNotFoundException("The broken video <" + path + "> is not exists"));
				finishItem(this);
				return;
			}

			// getDestPath returns null when no repaired-video directory is available; the
			// listener's onError then receives null as the exception.
			String dest = getDestPath();
			if (dest == null) {
				notifyListenerOnError(null);
				finishItem(this);
				return;
			}

			RecorderLog.logInfo(TAG, "repairer start.");
			mIsAnyItemRepairing = true;
			// A repairer is created at most once per item, so a second repairInner on a started
			// item does nothing.
			if (null == mp4Repairer) {
				VideoRepairer repairer = new VideoRepairer(mContext);
				repairer.setListener(new RepairItemOnRepairListener(this));
				repairer.setBrokenVideoPath(path);
				repairer.setDestPath(dest);
				repairer.setVideoOrientation(orientation);
				repairer.start(forceRepair);
				mp4Repairer = repairer;
			}
		}

        /**
         * 取消修复任务
         */
        private void cancel() {
            // 如果MP4修复任务正在执行，出发cancel
            if (mp4Repairer != null) {
                // The repairer reports back through onCancel, which notifies the listener and
                // calls finishItem; the item stays queued until then.
                mp4Repairer.cancel();
            } else {
                //如未执行，通知修复取消
                notifyListenerOnCancel();
                synchronized (VideoRepairManager.this) {
                    // The item was never started, so it is only removed; the running item's
                    // finishItem will start whatever is then at the head.
                    mToRepairingItems.remove(this);
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (null == path) {
                return false;
            }
            if (!(obj instanceof RepairItem)) {
                return false;
            }
            RepairItem objRepairItem = (RepairItem) obj;
            return path.equals(objRepairItem.path);
        }

        @Override
        public int hashCode() {
            if (path == null) {
                return 0;
            }
            return path.hashCode();
        }
    }


    private Handler mHandler = new Handler(Looper.getMainLooper());
    public static final String TAG = "vdrm";
    /**
     * Holds items in arrival order; the item being repaired stays at the head until finishItem
     * removes it, and repairNext always starts peekFirst.
     */
    private LinkedList<RepairItem> mToRepairingItems = new LinkedList<>();
    /**
     * True from repairInner until finishItem, so at most one item repairs at a time.
     */
    private boolean mIsAnyItemRepairing = false;
    /**
     * Time used for the last destination name, compared by whole second in getDestPath.
     */
    private long mLastRepairTimeMs = 0;

    private static volatile VideoRepairManager sInstance;

    /**
     * Double-checked locking on a volatile field; only the first caller's context is used, and
     * later contexts are ignored.
     */
    public static VideoRepairManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VideoRepairManager.class) {
                if (sInstance == null) {
                    sInstance = new VideoRepairManager(context);
                }
            }
        }
        return sInstance;
    }

    private VideoRepairManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    public synchronized void repair(String brokenVideoPath, boolean forceRepair, VideoRepairer.Orientation orientation, ProgressListener l) {
        RecorderLog.logInfo(TAG, "repair:" + brokenVideoPath);
        // Reusing an item for the same path prevents duplicates; the first call's forceRepair and
        // orientation are kept, and only the listener changes.
        RepairItem item = findRepairItemByPath(brokenVideoPath);
        // 如修复列表中没有已经存在的项，创建新列表项
        if (item == null) {
            item = new RepairItem();
            item.path = brokenVideoPath;
            item.forceRepair = forceRepair;
            item.orientation = orientation;
            mToRepairingItems.add(item);
        }
        // 更新回调方法
        item.setProgressListener(l);
        // 如新加入项时已经有其它项正在修复，这里就不需要其它操作，只需要等待正在修复的项完成，队列中的项就会被执行。
        if (mIsAnyItemRepairing) {
            RecorderLog.logInfo(TAG, "Repairing: return");
            // 已经有进度的就直接刷新这个进度，如果还没有就等进度来就会刷新
            if (item.mCurrentProgress >= 0) {
                item.notifyListenerWithCurrentProgress();
            }
            return;
        }

        item.repairInner();
    }

    public void cancel(String brokenVideoPath) {
        RecorderLog.logInfo(TAG, "cancel:" + brokenVideoPath);
        RepairItem item;
        // The lookup takes the lock, but item.cancel itself runs outside it.
        item = findRepairItemByPath(brokenVideoPath);
        if (item != null) {
            item.cancel();
        }
    }

    /**
     * @return true: the video is repairing or waiting repair. else: false
     */
    public boolean isRepairingOrWaiting(String brokenVideoPath) {
        return findRepairItemByPath(brokenVideoPath) != null;
    }

    private synchronized RepairItem findRepairItemByPath(String path) {
        RepairItem item = null;
        // Scans the whole list and keeps the last match; TextUtils.equals treats two null paths as
        // equal.
        for (RepairItem ri : mToRepairingItems) {
            if (TextUtils.equals(ri.path, path)) {
                item = ri;
            }
        }
        return item;
    }

    /**
     * Takes a finished, failed or cancelled item out of the queue and starts the next one.
     */
    private synchronized void finishItem(RepairItem item) {
        mToRepairingItems.remove(item);
        mIsAnyItemRepairing = false;
        // Chains straight into the next item, so no outside call is needed to keep the queue
        // moving.
        repairNext();
    }

    private synchronized void repairNext() {
        RepairItem next = mToRepairingItems.peekFirst();
        if (next == null) {
            RecorderLog.logInfo(TAG, "next is null");
            return;
        }
        RecorderLog.logInfo(TAG, "repairNext:" + next.path);
        next.repairInner();
    }

    private String getDestPath() {
        String repairedPath = RecordSpace.VideoEditSpace.getRepairedPath();
        if (repairedPath == null) {
            return null;
        }
        long currentTimeMs = System.currentTimeMillis();
        // 同一秒内修复两个视频时错开一秒，避免文件名重复
        if (currentTimeMs / 1000 == mLastRepairTimeMs / 1000) {
            currentTimeMs += 1000;
        }
        mLastRepairTimeMs = currentTimeMs;
        // SimpleDateFormat uses the default time zone, so a result looks like
        // <repairedPath>/Repaired_20240101_100006.mp4.
        String dest = repairedPath + File.separator + "Repaired_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(currentTimeMs)) + ".mp4";
        RecorderLog.logInfo(TAG, "newVideoName:" + dest);
        return dest;
    }

    /**
     * Detaches each repairer's listener before cancelling it, so the cancel never reaches
     * finishItem and cannot restart the queue that is being cleared.
     */
    public static void release() {
        if (sInstance == null) {
            return;
        }
        synchronized (VideoRepairManager.class) {
            final LinkedList<VideoRepairManager.RepairItem> items = sInstance.mToRepairingItems;

            for (VideoRepairManager.RepairItem repairItem : items) {
                final VideoRepairer myp4Repairer = repairItem.mp4Repairer;
                if (myp4Repairer != null) {
                    myp4Repairer.setListener(null);
                    myp4Repairer.cancel();
                }
            }

            items.clear();
        }

        // Resets the busy flag so the next repair call on the kept singleton starts at once.
        VideoRepairManager.sInstance.mIsAnyItemRepairing = false;
    }
}
