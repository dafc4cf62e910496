package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.content.SharedPreferences;

import elvetia.gamebox.ConnectManager;
import elvetia.gamebox.DeviceId;
import elvetia.gamebox.DeviceInfo;
import elvetia.gamebox.GameDeviceControl;
import elvetia.gamebox.GameParams;
import elvetia.gamebox.PlayInfo;
import elvetia.gamebox.QueueManager;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's entry to the cloud-game SDK: applies for a cloud device (and builds the
 * GameDeviceControl that runs its session), drives the device queue, keeps the identity sent to
 * the device and the games the box knows.
 */
public class GameBoxManager {
    private static volatile GameBoxManager instance;

    private final Context context;
    private final ConnectManager connectManager;
    private final Map<String, String> deviceMockInfo = new ConcurrentHashMap<>();
    private final SharedPreferences games;
    private volatile MemberLevel memberLevel = MemberLevel.NORMAL;
    /**
     * The session of the last device applied for. Held here because the queue session keeps its
     * callbacks only weakly.
     */
    private volatile DeviceControl deviceControl;

    private GameBoxManager(Context context) {
        // GameDeviceControl casts its context to Application.
        this.context = context.getApplicationContext();
        connectManager = new ConnectManager(this.context);
        QueueManager.getInstance().init(this.context);
        games = this.context.getSharedPreferences("gamebox_games", Context.MODE_PRIVATE);
    }

    public static GameBoxManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GameBoxManager.class) {
                if (instance == null) {
                    instance = new GameBoxManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Codes: 1000 with a DeviceControl ready to start, 1003 with a DeviceControl that must queue
     * first, -1002 when the server could not be reached, otherwise -(1000 + server status), e.g.
     * status 1 without queue data gives -1001.
     */
    public void applyCloudDevice(final GameInfo gameInfo, boolean playQueue, final APICallback callback) {
        connectManager.connect(DeviceInfo.DeviceType.GAME, gameInfo.pkgName, playQueue, new ConnectManager.ConnectCallback() {
            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                deviceControl = createDeviceControl(gameInfo, deviceInfo, false);
                callback.onAPICallback(deviceControl, 1000);
            }

            @Override
            public void onQueue(DeviceInfo device) {
                deviceControl = createDeviceControl(gameInfo, device, true);
                callback.onAPICallback(deviceControl, 1003);
            }

            @Override
            public void onFail(int reason) {
                callback.onAPICallback(null, reason < 0 ? -1002 : -(1000 + reason));
            }
        });
    }

    private DeviceControl createDeviceControl(GameInfo gameInfo, DeviceInfo deviceInfo, boolean waitingInQueue) {
        GameParams params = new GameParams(gameInfo, DeviceId.getCuid(context),
                deviceInfo.getTotalTime() - deviceInfo.getUsedTime());
        return new GameDeviceControl(context, params, deviceInfo, waitingInQueue);
    }

    /**
     * Joins the queue of the device last applied for and polls it every updateIntervalSeconds.
     * The callback receives QueueRankInfo with 1004-1006 and null with 1007 (device granted),
     * 1008 (left), 1009 (granted without device data) and 1010 (not queued).
     */
    public void joinQueue(GameInfo gameInfo, int updateIntervalSeconds, APICallback callback) {
        DeviceControl control = deviceControl;
        if (control == null) {
            callback.onAPICallback(null, 1010);
            return;
        }
        control.registerQueueCallback(callback);
        QueueManager.getInstance().registerQueueQueryCallback(control);
        DeviceInfo deviceInfo = control.getDeviceInfo();
        PlayInfo playInfo = new PlayInfo(gameInfo, deviceInfo, updateIntervalSeconds);
        QueueManager.getInstance().joinQueue(playInfo, deviceInfo.getQueueInfo());
    }

    public void exitQueue() {
        QueueManager.getInstance().exitQueue();
    }

    public void accelerateQueue(int jumpCount) {
        QueueManager.getInstance().accelerateQueue(jumpCount);
    }

    public void setMemberLevel(MemberLevel level) {
        memberLevel = level;
    }

    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    /** Values sent to the device (/device/baseinfo) when a session starts. */
    public void addDeviceMockInfo(String key, String value) {
        deviceMockInfo.put(key, value);
    }

    public void removeDeviceMockInfo(String key) {
        deviceMockInfo.remove(key);
    }

    public Map<String, String> getDeviceMockInfo() {
        return deviceMockInfo;
    }

    public String getLogFilePath() {
        return new File(context.getFilesDir(), "gamebox_log").getAbsolutePath();
    }

    /** Stores or replaces a game under its gid. */
    public void updateGameInfo(GameInfo gameInfo) {
        if (gameInfo == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("gid", gameInfo.gid);
            object.put("name", gameInfo.name);
            object.put("pkgName", gameInfo.pkgName);
            object.put("iconUrl", gameInfo.iconUrl);
            games.edit().putString(String.valueOf(gameInfo.gid), object.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameInfo queryGame(int gid) {
        return parseGame(games.getString(String.valueOf(gid), null));
    }

    /** The stored games of one package. */
    public List<GameInfo> queryGames(String pkgName) {
        List<GameInfo> result = new ArrayList<>();
        for (GameInfo game : allGames()) {
            if (game.pkgName != null && game.pkgName.equals(pkgName)) {
                result.add(game);
            }
        }
        return result;
    }

    /** One page of the stored games in gid order. */
    public List<GameInfo> queryGameList(int offset, int count) {
        List<GameInfo> all = allGames();
        List<GameInfo> result = new ArrayList<>();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            result.add(all.get(i));
        }
        return result;
    }

    private List<GameInfo> allGames() {
        List<GameInfo> list = new ArrayList<>();
        for (Object value : games.getAll().values()) {
            GameInfo game = parseGame((String) value);
            if (game != null) {
                list.add(game);
            }
        }
        Collections.sort(list, new Comparator<GameInfo>() {
            @Override
            public int compare(GameInfo o1, GameInfo o2) {
                return Integer.compare(o1.gid, o2.gid);
            }
        });
        return list;
    }

    private GameInfo parseGame(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            GameInfo game = new GameInfo();
            game.gid = object.optInt("gid");
            game.name = object.optString("name", null);
            game.pkgName = object.optString("pkgName", null);
            game.iconUrl = object.optString("iconUrl", null);
            return game;
        } catch (Exception e) {
            return null;
        }
    }
}
