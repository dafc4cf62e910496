/*
 * Reads a named assets file as text and parses it with Gson into the requested class, returning
 * null instead of throwing when anything fails.
 */
package com.cmcm.cmgame.gamedata;

import android.text.TextUtils;

import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.AssetFiles;
import com.google.gson.Gson;

/**
 * 从 assets 目录下读取数据
 */
public class AssetDataLoader {

    public static <DataBean> DataBean loadAssetData(String fileName, Class<DataBean> clazz) {
        String dataJson = AssetFiles.readText(AppContext.getContext(),
                fileName);
        if (TextUtils.isEmpty(dataJson)) {
            GameLog.info("gamesdk_GameData", "DataFromAssets Assets file data not found fileName: " + fileName);
            return null;
        }

        DataBean result = null;
        // Null comes back for an empty or unreadable file, for JSON that Gson maps to null such as
        // the literal null, and for any parse exception, which is caught and logged.
        try {
            result = new Gson().fromJson(dataJson, clazz);
            if (result == null) {
                GameLog.warn("gamesdk_GameData", "DataFromAssets data is null fileName: " + fileName + " dataJson: " + dataJson);
            }
        } catch (Exception ex) {
            GameLog.warn("gamesdk_GameData", "DataFromAssets parse assets CmGameClassifyInfo data error dataJson: " + dataJson);
            GameLog.error("gamesdk_GameData", "DataFromAssets parse assets CmGameClassifyInfo data error", ex);
        }
        return result;
    }
}
