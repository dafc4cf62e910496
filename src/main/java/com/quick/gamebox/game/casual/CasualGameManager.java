/*
 * Routes casual-game actions to the c_2 calls and fans the b_2 callback handed to c_2.a out to
 * registered listeners. startDownload either replays onWaiting for a package already queued, or
 * passes the app to c_2.a with a callback whose methods update the shared waitingPkgs list and
 * currentApp, report events and notify every live listener. startDownloadTask records pendingUrl,
 * which cancelDownload reuses and stopCasualGame clears before it queues the play-time report. Two
 * PrefsStore maps hold completed packages and play-list ids, and listeners are held weakly so
 * collected ones are pruned during each notification pass.
 */
package com.quick.gamebox.game.casual;

import android.text.TextUtils;

import com.lorrodex.sdk.b_2;
import com.lorrodex.sdk.c_2;
import com.lorrodex.sdk.e_2;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.game.dialog.PrefsStore;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.holder2.PackageEvent;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;
import com.tencent.mmkv.MMKV;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用来统筹管理SDK对外通道
 */

public class CasualGameManager {
    private String tag = "JoyHubHelper";
    private volatile static CasualGameManager instance;
    private List<String> failedPkgs = new ArrayList<>();
    /**
     * Packages named by the e callback; startDownload checks it so a queued package does not reach
     * c_2.a again, and the a and d callbacks remove entries.
     */
    private List<String> waitingPkgs = new ArrayList<>();
    /**
     * The bean last seen by the a or b callback; the c callback sets it back to null, and the d
     * callback leaves it unchanged.
     */
    private AppBean currentApp;

    /**
     * The last URL handed to startDownloadTask; empty means cancelDownload has nothing to act on,
     * and stopCasualGame resets it to empty.
     */
    private String pendingUrl = "";

    /**
     * Double-checked lazy singleton; the volatile field lets the unsynchronized first check see a
     * fully built instance. The first call must come after MyApplication has an instance, because
     * the store fields read its context during construction.
     */
    public static CasualGameManager getInstance() {
        if (instance == null) {
            synchronized (CasualGameManager.class) {
                if (instance == null) {
                    instance = new CasualGameManager();
                }
            }
        }
        return instance;
    }

    public AppBean getCurrentApp() {
        return currentApp;
    }

    /**
     * Both stores use the key itself as the value, so they act as named sets: contains is the
     * membership test and remove drops one entry.
     */
    private PrefsStore recentCompleteStore = new PrefsStore(MyApplication.getInstance().getApplicationContext(), "complete_recent");
    private PrefsStore playListStore = new PrefsStore(MyApplication.getInstance().getApplicationContext(), "casual_playList");

    public void addRecentComplete(String pkg){
        recentCompleteStore.put(pkg, pkg);
    }

    public boolean isRecentComplete(String key) {
        return recentCompleteStore.contains(key);
    }

    public void removeRecentComplete(String pkg){
        recentCompleteStore.remove(pkg);
    }

    public void addPlayListItem(String id) {
        playListStore.put(id, id);
    }

    public boolean isPlayListItem(String id) {
        return playListStore.contains(id);
    }

    /**
     * If the package is already in waitingPkgs, listeners only get onWaiting and c_2.a is not
     * called again; otherwise the app goes to c_2.a with a callback whose methods a to e relay
     * onStart, onProgress, onComplete, onFail and onWaiting.
     */
    public void startDownload(final AppBean app) {
        boolean isWaiting = false;
        if (waitingPkgs.contains(app.getPkg())) {
            isWaiting = true;
        }

        if (isWaiting) {
            synchronized (this.listeners) {
                // Cleared references are removed in place and i is stepped back so the element
                // that slides into slot i is not skipped: with [A, cleared, B], index 1 is removed
                // and the next pass visits B at index 1. Listeners run while this lock is held, as
                // in every loop below.
                for (int i = 0; i < this.listeners.size(); i++) {
                    WeakReference<CasualGameListener> listenerRef = this.listeners.get(i);
                    CasualGameListener listener = listenerRef.get();
                    if (listener == null) {
                        this.listeners.remove(i--);
                        continue;
                    }
                    listener.onWaiting(app);
                }
            }
        } else {
            c_2.a(app, new b_2() {
                @Override
                public void a(AppBean bean) {
                    // The package leaves the waiting list and its start is reported with its pkg;
                    // the bean becomes currentApp before onStart goes out.
                    waitingPkgs.remove(bean.getPkg());
                    Logger.logDebug(tag, "onStart" + bean.getName());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pkg", bean.getPkg());
                        EventReporter.getInstance().reportWithJson("casual_game_downloading_start", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    currentApp = bean;
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            WeakReference<CasualGameListener> listenerRef = listeners.get(i);
                            CasualGameListener listener = listenerRef.get();
                            if (listener == null) {
                                listeners.remove(i--);
                                continue;
                            }
                            listener.onStart(bean);
                        }
                    }
                }

                @Override
                public void b(AppBean bean) {
                    Logger.logDebug(tag, "onProgress = " + bean.getProgress() + " appbean name is" + bean.getName());
                    // Each progress update replaces currentApp, so getCurrentApp returns the most
                    // recent progress value.
                    currentApp = bean;
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            WeakReference<CasualGameListener> listenerRef = listeners.get(i);
                            CasualGameListener listener = listenerRef.get();
                            if (listener == null) {
                                listeners.remove(i--);
                                continue;
                            }
                            listener.onProgress(bean);
                        }
                    }
                }

                @Override
                public void c(AppBean bean) {
                    Logger.logDebug(tag, "onCompleteappbean name is" + bean.getName());
                    // Completion marks the package in the recent-complete store and posts a
                    // PackageEvent to EventBus subscribers before listeners hear onComplete;
                    // currentApp is cleared, so getCurrentApp returns null afterwards.
                    addRecentComplete(bean.getPkg());
                    PackageEvent packageEvent = new PackageEvent();
                    packageEvent.pkg = bean.getPkg();
                    EventBus.getDefault().post(packageEvent);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pkg", bean.getPkg());
                        EventReporter.getInstance().reportWithJson("casual_game_downinstall_sucess", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    currentApp = null;
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            WeakReference<CasualGameListener> listenerRef = listeners.get(i);
                            CasualGameListener listener = listenerRef.get();
                            if (listener == null) {
                                listeners.remove(i--);
                                continue;
                            }
                            listener.onComplete(bean);
                        }
                    }
                }

                @Override
                public void d(AppBean bean) {
                    Logger.logDebug(tag, "onFailappbean name is" + bean.getName());
                    // The package leaves the waiting list, so a later startDownload for it calls
                    // c_2.a again instead of replaying onWaiting.
                    waitingPkgs.remove(bean.getPkg());
                    if(failedPkgs.contains(app.getPkg())){
                        failedPkgs.remove(app.getPkg());
                    }
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            WeakReference<CasualGameListener> listenerRef = listeners.get(i);
                            CasualGameListener listener = listenerRef.get();
                            if (listener == null) {
                                listeners.remove(i--);
                                continue;
                            }
                            listener.onFail(bean);
                        }
                    }
                }

                @Override
                public void e(AppBean bean) {
                    Logger.logDebug(tag, "onWaitingappbean name is" + bean.getName());
                    // Adding the package here is what makes a repeat startDownload for it stop at
                    // onWaiting.
                    waitingPkgs.add(bean.getPkg());
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            WeakReference<CasualGameListener> listenerRef = listeners.get(i);
                            CasualGameListener listener = listenerRef.get();
                            if (listener == null) {
                                listeners.remove(i--);
                                continue;
                            }
                            listener.onWaiting(app);
                        }
                    }
                }

                // f does nothing, so a call to it changes no state here and reaches no listener.
                @Override
                public void f(AppBean bean) {

                }
            });
        }
    }

    /**
     * The URL is stored before the call so that cancelDownload can pass the same URL later;
     * returns whatever c_2.a returns for it.
     */
    public boolean startDownloadTask(String pendingUrl, e_2 listener) {
        this.pendingUrl = pendingUrl;
        return c_2.a(pendingUrl, listener);
    }

    /**
     * Does nothing while pendingUrl is empty; otherwise hands pendingUrl to c_2.a with an e_2
     * whose a ignores every update. Any exception is printed rather than thrown, and pendingUrl is
     * not cleared here.
     */
    public void cancelDownload(){
        if(!TextUtils.isEmpty(pendingUrl)){
            try {
                c_2.a(pendingUrl, new e_2() {
                    @Override
                    public void a(int state, String id, String msg, int progress) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands reportPlayTime to ThreadUtils.execute and returns without waiting for it.
     */
    public void reportPlayTimeAsync(String pkg) {
        ThreadUtils.getInstance().execute(() -> reportPlayTime(pkg));
    }

    private void reportPlayTime(String pkg) {
        // A stored 0 means no start time is recorded; a start time that is not before now is
        // skipped as well, so no zero or negative duration is reported.
        final long startTime = MMKV.defaultMMKV().getLong("KEY_CASUAL_START_TIME", 0);
        final long endTime = System.currentTimeMillis();
        if (startTime > 0 && startTime < endTime) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", pkg);
                long duration = (endTime - startTime);
                // The duration is cut to whole seconds and sent as a string: a start at 1,000 ms
                // and an end at 66,500 ms give 65,500 ms and a playtime of "65".
                jsonObject.put("playtime", "" + (duration / 1000));
                EventReporter.getInstance().reportWithJson("key_casualgame_play_time", jsonObject);

                // Resetting the start time to 0 makes a later call without a new start time skip
                // reporting, so each session is reported once.
                MMKV.defaultMMKV().putLong("KEY_CASUAL_START_TIME", 0);
                MMKV.defaultMMKV().putString("KEY_CASUAL_GAME_PLAY_PKG", "");

                long times = duration / 1000;
                Logger.logDebug(tag, "times====" + times + " ==getDuration===" + EveryDayAdController.getPlayDurationSeconds() + " === isCausualTooMany==" + EveryDayAdController.isCasualTooMany());
                // Only sessions strictly longer than the threshold count: with a threshold of 60,
                // a 60-second session is not counted and a 61-second one is.
                if (times > EveryDayAdController.getPlayDurationSeconds()) {
                    EveryDayAdController.incrementCasualGameFinishTimes();
                    // The stored flag lets CASUALGAMEFINISH be posted only while the flag is
                    // false; nothing here sets it back to false.
                    if (EveryDayAdController.isCasualTooMany() && MMKV.defaultMMKV().getBoolean("KEY_TASK_CASUAL_GAME_FINISH_TODAYDAY", false) == false) {
                        //游戏任务
                        MMKV.defaultMMKV().putBoolean("KEY_TASK_CASUAL_GAME_FINISH_TODAYDAY", true);
                        NameHolder event = new NameHolder();
                        event.setPkg("CASUALGAMEFINISH");
                        EventBus.getDefault().post(event);
                    }
                    // UPDATETASK is posted sticky, so an EventBus subscriber that registers later
                    // still receives the latest one; it goes out for every counted session, not
                    // only the first.
                    NameHolder event = new NameHolder();
                    event.setPkg("UPDATETASK");
                    EventBus.getDefault().postSticky(event);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Clears pendingUrl first, so a later cancelDownload does nothing, then calls c_2.b for the
     * package and queues the play-time report.
     */
    public void stopCasualGame(String pkg) {
        pendingUrl = "";//clear pending url
        c_2.b(pkg);
        reportPlayTimeAsync(pkg);
    }

    /**
     * Listeners are held weakly, so registering does not keep a listener alive, and a collected
     * one is dropped on the next notification pass. The list itself is the lock for every read and
     * write.
     */
    private List<WeakReference<CasualGameListener>> listeners = new ArrayList<>();

    /**
     * Null is ignored, and a listener already present by identity is not added twice, so each
     * listener gets each callback at most once.
     */
    public void addListener(CasualGameListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            for (WeakReference<CasualGameListener> ref : listeners) {
                if (ref.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<CasualGameListener>(listener));
        }
    }

    /**
     * Removes only the first entry that refers to this listener by identity and returns at once,
     * so the count taken before the removal is never used after it.
     */
    public void removeListener(CasualGameListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                if (listeners.get(i).get() == listener) {
                    listeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Receives the state changes relayed by startDownload; every method runs while the manager
     * holds the listeners lock, on the thread that ran the matching callback or, for a replayed
     * onWaiting, on the caller of startDownload.
     */
    public interface CasualGameListener {
        public void onStart(AppBean appBean);

        public void onProgress(AppBean appBean);

        public void onComplete(AppBean appBean);

        public void onFail(AppBean appBean);

        public void onWaiting(AppBean appBean);


    }
}
