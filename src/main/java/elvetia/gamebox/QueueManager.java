/*
 * Runs a device-allocation waiting queue: it joins, polls the status at a fixed interval, applies
 * queue jumps and exits, and reports query results to weakly held listeners. Network calls go
 * through QueueRequest on TaskExecutor threads, and polling runs on a dedicated HandlerThread.
 * Both sides lock on the callbacks list, so state changes and notifications are serialized. The
 * queuing flag turns true only when polling starts and false on exit, and it decides whether join,
 * accelerate and exit act. init stores the application Context that every request uses.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.yd.elvetia.gameboxlib.GameBoxManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QueueManager {

    public static enum QueueOperateType {

        // 排队
        JOIN_QUEUE,

        // 固定间隔排队信息更新
        INTERVAL_UPDATE,

        // 加速之前
        ACCELERATE_BEFORE,

        // 加速中
        ACCELERATE,

        // 加速之后
        ACCELERATE_AFTER,

        // 退出排队
        EXIT
    }

    public static enum QueueStatus {

        // 正在排队中
        MSG_QUEUE_IS_QUEUING,

        // 已经分配云机
        MSG_QUEUE_HAS_DEVICE,

        // 没有在排队
        MSG_QUEUE_NO_QUEUE,

        // 查询队列状态失败，例如网络异常等
        MSG_QUEUE_QUERY_FAILED,

        // 退出排队成功
        MSG_QUEUE_EXIT_SUCCESS,

        // 退出排队失败
        MSG_QUEUE_EXIT_FAILED
    }

    public static interface QueueQueryCallback {

        public void onQueueStatus(QueueStatus status, QueueOperateType type);
    }

    private volatile static QueueManager instance;
    private Context context;
    /**
     * Listeners are held weakly so that an unreferenced listener can be collected, and
     * notification prunes the cleared entries. The list is also the lock for all queue state
     * changes.
     */
    public final List<WeakReference<QueueQueryCallback>> callbacks = new ArrayList<>();

    private HandlerThread queueThread;
    private Handler queueHandler;
    private PlayInfo playInfo;
    private RankInfo queueInfo;
    /**
     * Volatile so that the unlocked pre-checks in joinQueue, accelerateQueue and exitQueue see
     * updates made on the worker threads and the HandlerThread.
     */
    private volatile boolean queuing;

    private QueueManager() {
    }

    /**
     * Double-checked locking; the volatile instance field makes the fully built object visible to
     * other threads.
     */
    public static QueueManager getInstance() {
        if (instance == null) {
            synchronized (QueueManager.class) {
                if (instance == null) {
                    instance = new QueueManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public RankInfo getQueueInfo() {
        return queueInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return playInfo != null ? playInfo.deviceInfo : null;
    }

    public void registerQueueQueryCallback(QueueQueryCallback callback) {
        Logger.info("QueueManager", "registerQueueQueryCallback");
        // Registration is by identity, so a listener already in the list is not added twice.
        if (callback != null) {
            synchronized (callbacks) {
                for (WeakReference<QueueQueryCallback> callbackRef : callbacks) {
                    if (callbackRef.get() == callback) {
                        return;
                    }
                }
                callbacks.add(new WeakReference<>(callback));
            }
        }
    }

    public void unregisterQueueQueryCallback(QueueQueryCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                int size = callbacks.size();
                // Removes only the first matching entry; cleared references are left for
                // notification to prune.
                for (int i = 0; i < size; i++) {
                    if (callbacks.get(i).get() == callback) {
                        callbacks.remove(callbacks.get(i));
                        return;
                    }
                }
            }
        }
    }

    public void joinQueue(final PlayInfo playInfo, final RankInfo rankInfo) {
        Logger.info("QueueManager", "joinQueue");
        if (playInfo == null)
            throw new IllegalArgumentException("playInfo is null");
        // The unlocked check skips work when already queuing. The worker checks again under the
        // lock because another join may have started polling in between.
        if (!queuing) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (callbacks) {
                        if (!queuing) {
                            QueueManager.this.playInfo = playInfo;
                            // A supplied RankInfo is taken as the current position without asking
                            // the server, so listeners hear MSG_QUEUE_IS_QUEUING and polling
                            // starts directly.
                            if (rankInfo != null) {
                                queueInfo = rankInfo;
                                queueInfo.gameInfo = QueueManager.this.playInfo.gameInfo;
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, QueueOperateType.JOIN_QUEUE);
                                startMonitorQueue();
                            } else {
                                Logger.info("QueueManager", "joinQueue gid = " + QueueManager.this.playInfo.gameInfo.getGameId());
                                // Otherwise the server join is sent with the member level's
                                // ordinal, and polling starts only if the reply shows a ranking of
                                // 0 or above.
                                JSONObject queue = QueueRequest.joinQueue(context, QueueManager.this.playInfo.gameInfo.getGameId(), GameBoxManager.getInstance(context).getMemberLevel().ordinal());
                                if (parseQueueQuery(queue, QueueOperateType.JOIN_QUEUE)) {
                                    startMonitorQueue();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronized on this, unlike the other entry points, and ignored unless polling is active.
     * The worker reports the position before and after the jump request, each as its own callback
     * tagged ACCELERATE_BEFORE or ACCELERATE_AFTER; the jump reply itself is only logged.
     */
    public synchronized void accelerateQueue(final int jumpCount) {
        if (playInfo == null)
            throw new IllegalArgumentException("playInfo is null");
        if (queuing) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (callbacks) {
                        // 加速之前的排队信息
                        queryQueueInfo(QueueOperateType.ACCELERATE_BEFORE);

                        // 发起加速
                        JSONObject data = QueueRequest.accelerateQueue(context, playInfo.gameInfo.getGameId(), jumpCount, GameBoxManager.getInstance(context).getMemberLevel().ordinal());
                        Logger.info("QueueManager", "accelerateQueue: " + data);

                        // 加速之后的排队信息
                        queryQueueInfo(QueueOperateType.ACCELERATE_AFTER);
                    }
                }
            });
        }
    }

    public void exitQueue() {
        if (DebugConfig.enabled) {
            Logger.info("QueueManager", "exitQueue");
        }
        if (queuing) {
            if (playInfo == null && DebugConfig.enabled) {
                Logger.info("QueueManager", "exitQueue playInfo is null");
            }
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (callbacks) {
                        if (queuing) {
                            int status = QueueRequest.exitQueue(context, playInfo.gameInfo.getGameId());
                            Logger.info("QueueManager", "exitQueue status: " + status);
                            // A server status of 0 means success. Any other value, including -1
                            // for a failed request, reports MSG_QUEUE_EXIT_FAILED.
                            if (status == 0) {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_SUCCESS, QueueOperateType.EXIT);
                            } else {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_FAILED, QueueOperateType.EXIT);
                            }
                            // Teardown runs whether or not the exit succeeded: pending polls are
                            // removed, the polling thread quits and all listeners are cleared, so
                            // callers must register again before a later join.
                            queueHandler.removeCallbacksAndMessages(null);
                            queueThread.quit();
                            queuing = false;
                            queueInfo = null;
                            callbacks.clear();
                        }
                    }
                }
            });
        }
    }

    private void startMonitorQueue() {
        if (playInfo == null)
            throw new IllegalArgumentException("playInfo is null");
        // queueUpdateInterval is in seconds, so 5 gives a 5000 ms delay. When it is 0 or less,
        // polling never starts and queuing stays false, so accelerateQueue and exitQueue later do
        // nothing.
        if (playInfo.queueUpdateInterval > 0) {
            if (!queuing) {
                if (DebugConfig.enabled) {
                    Logger.info("QueueManager", "startMonitorQueue");
                }
                // 创建线程，定时获取队列信息
                queueThread = new HandlerThread("QueueManager");
                queueThread.start();
                // Each message runs one query and posts the next after the same interval, so polls
                // repeat until exitQueue clears queuing and quits the thread.
                queueHandler = new Handler(queueThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        synchronized (callbacks) {
                            if (queuing) {
                                queryQueueInfo(QueueOperateType.INTERVAL_UPDATE);
                                if (queueThread.isAlive()) {
                                    queueHandler.sendEmptyMessageDelayed(6, playInfo.queueUpdateInterval * 1000L);
                                }
                            }
                        }
                    }
                };
                // queuing is set before the first message is posted so the handler's check passes;
                // the first poll comes one interval after start, not immediately.
                queuing = true;
                queueHandler.sendEmptyMessageDelayed(6, playInfo.queueUpdateInterval * 1000L);
            } else if (DebugConfig.enabled) {
                Logger.info("QueueManager", "queue is queuing");
            }
        } else if (DebugConfig.enabled) {
            Logger.info("QueueManager", "queueUpdateInterval is zero");
        }
    }

    private void queryQueueInfo(QueueOperateType updateType) {
        if (DebugConfig.enabled) {
            Logger.info("QueueManager", "queryQueueInfo gid = " + this.playInfo.gameInfo.getGameId() + ", QueueUpdateType = " + updateType);
        }
        // 获取排队信息
        JSONObject response = QueueRequest.queryQueueInfo(this.context, this.playInfo.gameInfo.getGameId());
        parseQueueQuery(response, updateType);
    }

    /**
     * 解析队列查询操作信息
     */
    private boolean parseQueueQuery(JSONObject queue, QueueOperateType updateType) {
        if (queue != null) {
            if (DebugConfig.enabled) {
                Logger.info("QueueManager", "parseQueueQuery response: " + queue);
            }
            // A missing queueRanking defaults to -2 and, like any negative value, reports
            // MSG_QUEUE_NO_QUEUE. A ranking of 0 means a device is assigned, and its details are
            // copied into playInfo.deviceInfo. Positive values update the position, and a null
            // reply reports MSG_QUEUE_QUERY_FAILED.
            int queueRanking = queue.optInt("queueRanking", -2);
            if (queueRanking == 0) {
                fillDeviceInfo(queue, this.playInfo.deviceInfo);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, updateType);
                return true;
            } else if (queueRanking > 0) {
                updateQueueInfo(queue);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, updateType);
                return true;
            } else {
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, updateType);
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, updateType);
        }
        return false;
    }

    private void fillDeviceInfo(JSONObject data, DeviceInfo deviceInfo) {
        // As optString and optInt return, missing string fields become empty strings and missing
        // numbers become 0.
        deviceInfo.setPadCode(data.optString("padCode"));
        deviceInfo.setUsedTime(data.optInt("usedTime"));
        deviceInfo.setTotalTime(data.optInt("totalTime"));
        deviceInfo.setDeviceToken(data.optString("deviceToken"));
    }

    private void updateQueueInfo(JSONObject data) {
        if (queueInfo != null) {
            queueInfo.queueRanking = data.optInt("queueRanking");
            queueInfo.queueWaitTime = data.optInt("queueWaitTime");
        } else {
            queueInfo = new RankInfo(data.optInt("queueRanking"),
                    data.optInt("queueWaitTime"));
        }
        // The game info is attached again on every update, so a newly created RankInfo also
        // carries it.
        queueInfo.gameInfo = playInfo.gameInfo;
    }

    private void notifyQueueQueryCallback(QueueStatus status, QueueOperateType updateType) {
        Logger.info("QueueManager", "notifyQueueQueryCallback QueueStatus: " + status + ", QueueOperateType: " + updateType);
        synchronized (callbacks) {
            // Iterates over a copy so that listeners may register or unregister from inside
            // onQueueStatus. The contains check skips a listener removed earlier in the same pass,
            // and cleared references are removed.
            for (WeakReference<QueueQueryCallback> callbackRef : new ArrayList<>(callbacks)) {
                QueueQueryCallback callback = callbackRef.get();
                if (callback != null) {
                    if (callbacks.contains(callbackRef)) {
                        callback.onQueueStatus(status, updateType);
                    }
                } else {
                    callbacks.remove(callbackRef);
                }
            }
        }
    }
}
