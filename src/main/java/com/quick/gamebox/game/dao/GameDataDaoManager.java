/*
 * Wraps AppsDao in a lazily created singleton that builds the Room database on first use, turns a
 * SQLiteException into an empty list or a printed trace, and logs how long each query took.
 * Lookups by type, by package list and by name feed two composite views: getInstalledGameData,
 * which reorders rows to follow GameManager's recent-package list and stamps each with its
 * last-use time, and getAllApps, which filters the type-1 rows. saveAll shows a disk-full toast on
 * the UI thread when an insert fails.
 */
package com.quick.gamebox.game.dao;

import android.database.sqlite.SQLiteException;

import androidx.room.Room;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.GameManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;
import com.quick.gamebox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GameDataDaoManager {
    private volatile static GameDataDaoManager instance;
    private AppsDao appsDao;
    private String tag = "GameDataDaoManager";

    public static GameDataDaoManager getInstance() {
        if (instance == null) {
            synchronized (GameDataDaoManager.class) {
                if (instance == null) {
                    instance = new GameDataDaoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the database named gamebox-database on the first call and caches the DAO.
     * fallbackToDestructiveMigration lets Room drop and recreate the tables when it has no
     * migration path for the stored version, which discards the saved rows. Because
     * allowMainThreadQueries is not set, Room rejects DAO calls on the main thread, so callers
     * must run these methods elsewhere.
     */
    public AppsDao getAppsDao() {
        if (appsDao == null) {
            AppDataBase appDataBase = Room.databaseBuilder(MyApplication.getInstance(),
                    AppDataBase.class, "gamebox-database").fallbackToDestructiveMigration().build();
            appsDao = appDataBase.getAppsDao();
        }
        return appsDao;
    }

    public void saveAll(List<Apps> gameDataList) {
        try {
            // The result holds one row id per inserted item.
            List<Long> res = getAppsDao().insertAll(gameDataList);
            Logger.logDebug(tag, "saveAllGameData " + res.size());
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
            // The toast is posted through runOnUiThread because saveAll runs off the main thread;
            // any SQLiteException, not only a full disk, shows the same notice.
            ThreadUtils.getInstance().runOnUiThread(() -> showDiskFullNotice());
        }
    }

    private static void showDiskFullNotice() {
        String tip = MyApplication.getInstance().getString(R.string.disk_full_notice);
        ToastUtils.showToast(tip);
    }

    public List<Apps> getAppsByType(int dataType) {
        long time1 = System.currentTimeMillis();
        List<Apps> list;
        try {
            // A SQLiteException yields an empty list here and in the two lookups below, so callers
            // cannot tell a failed query from a query with no matches.
            list = getAppsDao().getAppsByType(dataType);
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
            list = new ArrayList<>();
        }
        long time2 = System.currentTimeMillis();
        Logger.logDebug(tag, "getGameDataListFromType time is == " + (time2 - time1));
        if (list != null && list.size() > 0) {
            Logger.logDebug(tag, "getGameDataListFromType list siza is == " + list.size());
        }
        return list;
    }

    public List<Apps> getAppsByPkgs(String[] pkgs) {
        long time1 = System.currentTimeMillis();
        List<Apps> list;
        try {
            list = getAppsDao().getAppsByPkgs(pkgs);
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
            list = new ArrayList<>();
        }
        long time2 = System.currentTimeMillis();
        Logger.logDebug(tag, "getGameDataListFromPkgs time is == " + (time2 - time1));
        if (list != null && list.size() > 0) {
            Logger.logDebug(tag, "getGameDataListFromPkgs list siza is == " + list.size());
        }
        return list;
    }

    public List<Apps> getAppsLikeName(String str) {
        long time1 = System.currentTimeMillis();
        List<Apps> list;
        try {
            list = getAppsDao().getAppsLikeName(str);
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
            list = new ArrayList<>();
        }
        long time2 = System.currentTimeMillis();
        Logger.logDebug(tag, "getGameListLikeName time is == " + (time2 - time1));
        if (list != null && list.size() > 0) {
            Logger.logDebug(tag, "getGameListLikeName list siza is == " + list.size());
        }
        return list;
    }

    public void removeApps(Apps apps) {
        if (apps == null) {
            return;
        }
        long time1 = System.currentTimeMillis();
        try {
            getAppsDao().delete(apps);
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
        }
        long time2 = System.currentTimeMillis();
        Logger.logDebug(tag, "removeAppsLocal time is == " + (time2 - time1));
    }

    /**
     * The result follows the order of the recent-package list, not the database order: pkgs [b, a]
     * with rows [a, b] give [b, a]. Packages with no row are left out, and a package listed twice
     * appears twice. Each matched Apps object gets its start time set to the last-use time before
     * it is added.
     */
    public List<GameData> getInstalledGameData() {
        List<String> pkgList = GameManager.getInstance(MyApplication.getInstance()).getRecentGamePkgs();
        String[] pkgs = new String[pkgList.size()];
        pkgList.toArray(pkgs);
        List<Apps> appsData = getAppsByPkgs(pkgs);
        List<GameData> gameData = new ArrayList<>();

        for (int i = 0; i < pkgs.length; i++) {
            for (int j = 0; j < appsData.size(); j++) {
                Apps apps = appsData.get(j);
                if (apps.getPkg().equals(pkgs[i])) {
                    apps.setStartTime(GameManager.getInstance(MyApplication.getInstance()).getLastUseTime(apps.getPkg()));
                    gameData.add(apps);
                }
            }
        }

        return gameData;
    }

    public List<Apps> getAllApps() {
        List<Apps> appsExcludingType1 = new ArrayList<>();
        // Queries the rows of type 1 and then drops every row whose getDataType() returns 1,
        // keeping the rest.
        List<Apps> allAppsList = getAppsByType(1);

        for (int i = 0; i < allAppsList.size(); i++) {
            Apps apps = allAppsList.get(i);
            if(apps.getDataType() == 1){
                continue;
            }
            appsExcludingType1.add(apps);
        }
        return appsExcludingType1;
    }
}
