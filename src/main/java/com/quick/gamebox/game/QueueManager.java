/*
 * Tracks and drives the player's place in the GameBoxManager wait queue for one game. The queued
 * package is persisted under the MMKV key "join_queue_pkg", so isQueuedFor works after a restart.
 * joinQueue writes that key and joins. Each SDK callback goes to the registered QueueCallback as a
 * rank update, or, on code 1007, as a reset followed by resetQueueState, which clears the key and
 * posts the exit. setCallback must be called before joinQueue because the handler calls the
 * callback directly.
 */
package com.quick.gamebox.game;

import android.content.Context;
import android.text.TextUtils;

import com.quick.gamebox.utils.ThreadUtils;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.QueueRankInfo;

public class QueueManager {

    private static volatile QueueManager instance;
    private QueueCallback callback;
    private Context context;

    public QueueManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking; the context passed on the first call is the one kept.
     */
    public static QueueManager getInstance(Context context) {
        if (instance == null) {
            synchronized (QueueManager.class) {
                if (instance == null) {
                    instance = new QueueManager(context);
                }
            }
        }
        return instance;
    }

    public void joinQueue(GameInfo gameInfo) {
        MMKV.defaultMMKV().encode("join_queue_pkg", gameInfo.pkgName);
        isQueuedFor(gameInfo);
        // The SDK may call back several times; each call other than 1007 is forwarded as a rank
        // change.
        GameBoxManager.getInstance(context).joinQueue(gameInfo, 2, new APICallback() {
            @Override
            public void onAPICallback(Object o, int resCode) {
                handleQueueResult((QueueRankInfo) o, resCode);
            }

            public void handleQueueResult(QueueRankInfo rank, int resCode) {
                if (resCode == 1007) {
                    callback.onQueueReset();
                    resetQueueState();
                } else {
                    callback.onQueueRankChanged(rank);
                }
            }
        });
    }

    /**
     * The stored package is cleared at once, and the SDK exit is posted through ThreadUtils
     * afterwards.
     */
    public void resetQueueState() {
        MMKV.defaultMMKV().encode("join_queue_pkg", "");
        ThreadUtils.getInstance().post(() -> exitQueue());
    }

    private void exitQueue() {
        GameBoxManager.getInstance(context).exitQueue();
    }

    /**
     * True only when a package is stored and equals the target's package name. A null target gives
     * false.
     */
    public boolean isQueuedFor(GameInfo targetInfo) {
        String pkgName = MMKV.defaultMMKV().decodeString("join_queue_pkg", "");
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        if (targetInfo != null) {
            return pkgName.equals(targetInfo.pkgName);
        }
        return false;
    }

    public void setCallback(QueueCallback callback) {
        this.callback = callback;
    }

    public interface QueueCallback {
        void onQueueRankChanged(QueueRankInfo rank);

        void onQueueReset();
    }
}
