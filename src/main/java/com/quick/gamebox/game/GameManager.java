/*
 * Fetches the cloud game catalogue, keeps one Group per area id in memory, and turns it into the
 * flat list the game screens show. requestGameList parses the server reply into groupMap, reports
 * the outcome to weakly held StateListeners, then posts syncGameData. syncGameData writes the apps
 * to the database, prunes stored apps and recent-play entries the server no longer lists, and
 * requests the casual list until a casual response has arrived. getAllGameList reads groupMap, so
 * it reflects only the latest fetch. Recent-play times live in a preference store keyed by package
 * name, and the remaining helpers convert between the app's game models and the SDK's.
 */
package com.quick.gamebox.game;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.SplashManager;
import com.quick.gamebox.ad.RecommendGameRenderAd;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.dialog.PrefsStore;
import com.quick.gamebox.game.holder2.IntHolder;
import com.quick.gamebox.game.holder2.SignalMarker;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.CasData;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.game.model.Group;
import com.quick.gamebox.game.model.LineData;
import com.quick.gamebox.game.model.ListCasAppData;
import com.quick.gamebox.game.model.NewSmallData;
import com.quick.gamebox.game.model.RecommendAdData;
import com.quick.gamebox.utils.AbiUtils;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import cache.flags.CacheFlags;

public class GameManager {

    private static volatile GameManager instance;
    private Context context;
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or it stops
     * getting callbacks. Every access synchronizes on this list.
     */
    private List<WeakReference<StateListener>> listeners = new ArrayList<>();
    private Map<String, GameInfo> gameInfoMap = new HashMap<>();
    /**
     * Keyed by area id, so each area keeps one group. It is cleared and refilled on each non-empty
     * server reply.
     */
    private ConcurrentHashMap<Integer, Group> groupMap = new ConcurrentHashMap<>();
    /**
     * Maps package name to the last-use time in milliseconds, stored under the "game_recent" name.
     */
    private PrefsStore recentStore = new PrefsStore(MyApplication.getInstance().getApplicationContext(), "game_recent");

    private GameManager(Context context) {
        this.context = context;

    }

    /**
     * Double-checked locking on the volatile field; only the context from the first call is kept,
     * and later calls ignore their argument.
     */
    public static GameManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GameManager.class) {
                if (instance == null) {
                    instance = new GameManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds one flat adapter list from every group. A LineData separator goes before each
     * non-empty group except when no group has been visited yet; empty groups still advance the
     * count. Area 1 gets the boutique section appended, and every other area gets ads when
     * RecommendGameRenderAd allows them.
     */
    public List<GameData> getAllGameList() {
        List<GameData> dataList = new ArrayList<>();
        Set<Integer> keys = ((AbstractMap<Integer, Group>) groupMap).keySet();
        int count = 0;
        for (Integer key : keys) {
            Group group = groupMap.get(key);
            List<GameData> list = getGroupGames(group);
            if (list.size() > 0 && count != 0) {
                dataList.add(new LineData());
            }
            Logger.logDebug("GameManager", "getALLdataList group areaId is == " + group.getAreaId());
            if (group.getAreaId() == 1) {
                // The boutique section is appended even when the area-1 group had no apps.
                addBoutiqueSection(list);
            } else {
                if (RecommendGameRenderAd.canShow() ) {
                    addRecommendAds(list);
                }
            }
            dataList.addAll(list);
            count++;
        }
        return dataList;
    }

    /**
     * Appends a separator, a titled header Group with "show more" enabled, then the casual apps
     * loaded through SplashManager.
     */
    private void addBoutiqueSection(List<GameData> list) {
        list.add(new LineData());
        Group group = new Group();
        group.setTitle(MyApplication.getInstance().getString(R.string.casusl_boutiqe));
        group.setShowMore(true);
        list.add(group);
        list.addAll(getCasualApps());
    }

    private List<CasUalAppData> getCasualApps() {
        return SplashManager.loadAppBeans(MyApplication.getInstance());
    }

    // Inserts a recommendation ad after every 4 to 5 entries.
    private void addRecommendAds(List<GameData> list) {
        // Math.random()*2+3 lies in [3,5), so the cast gives 3 or 4 and the first index is 4 or 5.
        // With 10 entries and index 4, the ad goes in at 4 (size 11). The next index is 8 or 9
        // (size 12). The one after is at least 12; at 12 it is appended at the end, and beyond
        // that the loop stops.
        int randomindex = (int) (Math.random() * 2 + 3) + 1;
        Logger.logDebug("GameManager", "addRecommentADData resize is == " + list.size());
        Logger.logDebug("GameManager", "addRecommentADData randomindex is == " + randomindex);
        for (int i = 0; i < list.size(); i++) {
            // Allows index == size, which appends the ad at the end; a larger index would throw,
            // so the loop breaks instead.
            if (randomindex <= list.size()) {
                list.add(randomindex, new RecommendAdData());
                Logger.logDebug("GameManager", "addRecommentADData addindex  == " + randomindex);
                randomindex = randomindex + (int) (Math.random() * 2 + 3) + 1;
                Logger.logDebug("GameManager", "addRecommentADData randomindex is == " + randomindex);
            } else {
                break;
            }
        }
    }

    /**
     * Returns the group itself as a header followed by its apps, or an empty list when the group
     * has no apps.
     */
    private List<GameData> getGroupGames(Group group) {
        List<GameData> list = new ArrayList<>();
        List<Apps> apps = group.getApps();
        if (apps == null) {
            return list;
        }
        if (apps.size() > 0) {
            list.add(group);
            for (int i = 0; i < apps.size(); i++) {
                // Each app takes its group's area id as cloud type. Area 1 uses the landcover
                // image as cover, and other areas use acrosscover.
                apps.get(i).setCloudType(group.getAreaId());
                if (group.getAreaId() == 1) {
                    apps.get(i).setCover(apps.get(i).getLandcover());
                } else {
                    apps.get(i).setCover(apps.get(i).getAcrosscover());
                }
            }
            list.addAll(apps);
        }
        return list;
    }

    public void requestGameList() {
        HashMap<String, String> map = new HashMap<>();
        // The reply is a JSON object whose "result" string is itself JSON holding an "apps" array
        // of groups.
        RequestManager.getInstance(MyApplication.getInstance()).request("cloud/game/list", 0, map, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                parseGameList((String) result);
            }

            public void parseGameList(String result) {
                Logger.logDebug("GameManager", "getGameListFromServer onReqSuccess result is == " + result);
                // An empty reply changes nothing and notifies no listener.
                if (!TextUtils.isEmpty(result)) {
                    // Cleared before parsing, so a parse exception leaves the map empty and
                    // listeners get 2.
                    groupMap.clear();
                    try {
                        Map<Integer, Group> tmpGroups = new HashMap<>();
                        JSONObject resObject = new JSONObject(result);
                        String res = resObject.optString("result");
                        JSONObject jsonObject = new JSONObject(res);
                        String apps = jsonObject.optString("apps");
                        Logger.logDebug("GameManager", "apps is == " + apps);
                        Gson gson = new Gson();
                        // Gson returns null for an empty or "null" apps string. Then listeners
                        // first get 2, and then 3 because the map stays empty.
                        Group[] groups = gson.fromJson(apps, Group[].class);
                        if (groups == null) {
                            notifyListeners(2);
                        } else {
                            for (Group group : groups) {
                                // Groups that share an area id overwrite each other, so the last
                                // one in the array wins.
                                tmpGroups.put(group.getAreaId(), group);
                            }
                            groupMap.putAll(tmpGroups);
                        }
                        if (groupMap.isEmpty()) {
                            notifyListeners(3);
                        } else {
                            notifyListeners(1);
                        }
                        // Runs even when no groups were parsed, so the first-arrival event and the
                        // casual request can still fire.
                        scheduleSync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyListeners(2);
                    }
                }
            }

            @Override
            public void onReqFailed(String errMsg) {
                Logger.logDebug("GameManager", "getGameListFromServer onReqFailed errMsg is == " + errMsg);
                notifyListeners(2);
            }
        });
    }

    private void requestCasualList() {
        boolean supportCa = AbiUtils.is64BitSupported();
        HashMap<String, String> map = new HashMap<>();
        // ct is "1" on devices that support 64-bit ABIs and "0" otherwise; only the first page of
        // 30 is asked for.
        map.put("ct", supportCa ? "1" : "0");
        map.put("page_size", "30");
        map.put("page_index", "0");
        RequestManager.getInstance(MyApplication.getInstance()).request("casual", 0, map, new RequestManager.ResponseCallback() {
            @Override
            public void onReqSuccess(Object result) {
                parseCasualList((String) result);
            }

            public void parseCasualList(String result) {
                Logger.logDebug("GameManager", "getApp List result sucess is == " + result);
                // The flag is set before the body is checked, so any successful response, even an
                // empty one, stops syncGameData from requesting the list again. A failed request
                // leaves the flag unset.
                CacheFlags.setFlag("cache_casual_game_list");
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    ListCasAppData listCasAppData = gson.fromJson(result, ListCasAppData.class);
                    List<CasData> list = listCasAppData.getData();
                    if (list.size() > 0) {
                        List<Apps> tmpList = new ArrayList<>();
                        saveCasualGames(list);
                    }
                }
            }

            @Override
            public void onReqFailed(String errMsg) {
            }
        });
    }

    /**
     * Wraps each casual entry as an Apps of type 2 whose id is the CasData hash code, then posts
     * the database write through ThreadUtils. Nothing is posted for an empty list.
     */
    private void saveCasualGames(List<CasData> list) {
        List<Apps> tmpList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CasData ca = list.get(i);
            Apps app = new Apps();
            app.setId(ca.hashCode());
            app.setDesc(ca.getDesc());
            app.setName(ca.getName());
            app.setLogo(ca.getIcon_url());
            app.setPkg(ca.getPkg());
            app.setApk_url(ca.getApk_url());
            app.setType(2);
            tmpList.add(app);
        }
        if (tmpList.size() > 0) {
            ThreadUtils.getInstance().post(() -> saveGamesToDb(tmpList));
        }
    }

    private static void saveGamesToDb(List gameDataToday) {
        GameDataDaoManager.getInstance().saveAll(gameDataToday);
    }

    private void scheduleSync() {
        ThreadUtils.getInstance().post(() -> syncGameData());
    }

    /**
     * Snapshots all apps from every group, marks them as type 1 with their area id, and saves
     * them. It then prunes recent-play entries at once and posts the stale-row removal. Both
     * compare package names against this snapshot.
     */
    private void syncGameData() {
        List<Apps> gameDataToday = new ArrayList<>();
        synchronized (groupMap) {
            for (Map.Entry<Integer, Group> entry : groupMap.entrySet()) {
                Group group = entry.getValue();
                if (group != null && group.getApps() != null) {
                    List<Apps> apps = group.getApps();
                    for (int i = 0; i < apps.size(); i++) {
                        Apps appsCloud = apps.get(i);
                        appsCloud.setType(1);
                        appsCloud.setCloudType(group.getAreaId());
                        gameDataToday.add(appsCloud);
                    }
                }
            }
        }
        if (gameDataToday.size() > 0) {
            GameDataDaoManager.getInstance().saveAll(gameDataToday);
            compareWithServer(gameDataToday);
            scheduleStaleRemoval(gameDataToday);
        }
        // CacheFlags makes the SignalMarker event fire once, on the first sync that reaches this
        // point.
        if (!CacheFlags.isSet("first_gamedata_arrive")) {
            EventBus.getDefault().post(new SignalMarker());
            CacheFlags.setFlag("first_gamedata_arrive");
        }
        if (!CacheFlags.isSet("cache_casual_game_list")) {
            requestCasualList();
        }
    }

    private void scheduleStaleRemoval(List<Apps> gameDataToday) {
        ThreadUtils.getInstance().post(() -> removeStaleApps(gameDataToday));
    }

    // Removes stored cloud games that the server no longer lists.
    private static void removeStaleApps(List gameDataToday) {
        List<Apps> appsFromDb = GameDataDaoManager.getInstance().getAppsByType(1);
        if (appsFromDb == null)
            return;
        boolean shouldRemove = true;
        for (int i = 0; i < appsFromDb.size(); i++) {
            shouldRemove = true;
            String pkg = appsFromDb.get(i).getPkg();
            for (int j = 0; j < gameDataToday.size(); j++) {
                if (pkg.equals(((Apps) gameDataToday.get(j)).getPkg())) {
                    shouldRemove = false;
                }
            }
            if (shouldRemove ) {
                GameDataDaoManager.getInstance().removeApps(appsFromDb.get(i));
                shouldRemove = true;
            }
        }
    }

    // Drops recently played entries for games the server no longer lists.
    private void compareWithServer(List<Apps> gameDataToday) {
        // Stored type-1 packages minus today's server packages are stale. Because saveAll has just
        // run, the stored set includes today's apps, and only the leftovers remain after
        // removeAll.
        List<String> list = new ArrayList<>();
        list.clear();
        for (int i = 0; i < gameDataToday.size(); i++) {
            list.add(gameDataToday.get(i).getPkg());
        }
        List<String> localPkg = new ArrayList<>();
        localPkg.clear();
        List<Apps> gameDataListFromType = GameDataDaoManager.getInstance().getAppsByType(1);
        Logger.logDebug("GameManager", "comparatorLocalWithServer gameDataListFromType size is " + gameDataListFromType.size());
        if (gameDataListFromType.size() > 0) {
            for (int i = 0; i < gameDataListFromType.size(); i++) {
                localPkg.add(gameDataListFromType.get(i).getPkg());
            }
            try {
                localPkg.removeAll(list);
                Logger.logDebug("GameManager", "comparatorLocalWithServer localPkg size is " + localPkg.size());
                if (localPkg.size() > 0) {
                    for (int i = 0; i < localPkg.size(); i++) {
                        removeRecentGame(localPkg.get(i));
                    }
                    // IntHolder is posted once per sync, and only when at least one recent entry
                    // was dropped.
                    EventBus.getDefault().post(new IntHolder());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Notifies live listeners and drops the ones that were garbage collected.
    private void notifyListeners(int status) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ) {
                WeakReference<StateListener> reference = listeners.get(i);
                StateListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    listener.onStateChanged(status);
                    i++;
                }
            }
        }
    }

    /**
     * Uses identity comparison, so registering the same object twice keeps one entry. A null
     * listener is ignored.
     */
    public void addListener(StateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            for (WeakReference<StateListener> weakRef : listeners) {
                if (weakRef.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes only the first match, which is enough because addListener never stores duplicates.
     */
    public void removeListener(StateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).get() == listener) {
                    listeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Passes the IMEI and Android ID to GameBoxManager under the keys "imei" and "androidid". An
     * empty value is not passed.
     */
    public void addMockDeviceInfo(Context context) {
        String imei = DeviceUtils.getImei(context);
        String android_id = DeviceUtils.getAndroidId(context);
        Logger.logDebug("GameManager", "addDeviceMockInfo imei is == " + imei + " and android_id is == " + android_id);
        if (!TextUtils.isEmpty(imei)) {
            GameBoxManager.getInstance(MyApplication.getInstance()).addDeviceMockInfo("imei", imei);
        }
        if (!TextUtils.isEmpty(android_id)) {
            GameBoxManager.getInstance(MyApplication.getInstance()).addDeviceMockInfo("androidid", android_id);
        }
    }

    /**
     * Removes both keys whether or not they were ever added.
     */
    public void removeMockDeviceInfo(Context context) {
        GameBoxManager.getInstance(context).removeDeviceMockInfo("imei");
        GameBoxManager.getInstance(context).removeDeviceMockInfo("androidid");
    }

    /**
     * Copies fields only for Apps; any other GameData leaves gameInfo unchanged.
     */
    public void fillGameInfo(GameInfo gameInfo, GameData data) {
        if (data instanceof Apps) {
            Apps apps = (Apps) data;
            gameInfo.gid = apps.getId();
            gameInfo.iconUrl = apps.getLogo();
            gameInfo.name = apps.getName();
            gameInfo.pkgName = apps.getPkg();
        }
    }

    /**
     * Returns an empty AppBean for data that is not an Apps.
     */
    public AppBean toAppBean(GameData data) {
        AppBean appBean = new AppBean();
        if (data instanceof Apps) {
            Apps apps = (Apps) data;
            appBean.setName(apps.getName());
            appBean.setIcon_url(apps.getLogo());
            appBean.setApk_url(apps.getApk_url());
            appBean.setPkg(apps.getPkg());
            appBean.setDesc(apps.getDesc());
        }
        return appBean;
    }

    /**
     * Each SDK game becomes a NewSmallData, with its last play time stored as the start time.
     */
    public List<GameData> convertCmGames(List<com.cmcm.cmgame.gamedata.bean.GameInfo> data) {
        List<GameData> list = new ArrayList<>();
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                com.cmcm.cmgame.gamedata.bean.GameInfo gameInfo = data.get(i);
                NewSmallData newSmallData = new NewSmallData();
                newSmallData.setGameId(gameInfo.getGameId());
                newSmallData.setIconUrl(gameInfo.getIconUrl());
                newSmallData.setName(gameInfo.getName());
                newSmallData.setStartTime(gameInfo.getLastPlayTime());
                list.add(newSmallData);
            }
        }
        return list;
    }

    public void recordGameUse(String pkg) {
        recentStore.put(pkg, System.currentTimeMillis());
    }

    /**
     * Returns 0 for a package that was never recorded.
     */
    public long getLastUseTime(String pkg) {
        return (long) recentStore.get(pkg, 0L);
    }

    public void removeRecentGame(String pkg) {
        recentStore.remove(pkg);
    }

    /**
     * Returns an empty list unless the "open_tab_game" or "key_game_is_open" MMKV flag is true.
     */
    public List<String> getRecentGamePkgs() {
        if (!MMKV.defaultMMKV().getBoolean("open_tab_game", false) && !MMKV.defaultMMKV().getBoolean("key_game_is_open", false)) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        Map<String, Long> recentMap = (HashMap<String, Long>) recentStore.getAll();
        List<Map.Entry<String, Long>> dataList = new ArrayList<>(recentMap.entrySet());
        // Sorts oldest first by use time. For a=100, b=300 and c=200 the result is [a, c, b].
        Collections.sort(dataList, (o1, o2) -> {
            if (o1.getValue() < o2.getValue()) {
                return -1;
            } else if (o1.getValue().longValue() == o2.getValue().longValue()) {
                return 0;
            } else {
                return 1;
            }
        });
        for (Map.Entry<String, Long> entry : dataList) {
            String pkg = entry.getKey();
            long useTime = entry.getValue();
            Logger.logDebug("GameManager", "useTime is == " + DeviceUtils.formatDateTime(useTime));
            list.add(pkg);
        }
        return list;
    }

    /**
     * Statuses reach only listeners still reachable when notifyListeners runs.
     */
    public interface StateListener {
        // status: 1 = list loaded, 2 = request failed, 3 = no games
        void onStateChanged(int status);
    }
}
