/*
 * Resolves the ad configuration by preferring a JSON copy saved in the app's storage directory and
 * falling back to a JSON file bundled in assets. saveAdConfig writes the raw string to the same
 * file name that loadExternalAdConfig reads. A saved value therefore wins on the next load, as
 * long as it parses to a config with at least one ad entry.
 */
package com.cmcm.cmgame.gamedata;

import android.text.TextUtils;

import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.gamedata.bean.CmGameAdConfig;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.AssetFiles;
import com.cmcm.cmgame.utils.FileUtils;
import com.cmcm.cmgame.utils.JsonUtils;
import com.cmcm.cmgame.utils.PathUtils;

import java.io.File;

public class AdConfigCache {

    public static CmGameAdConfig loadAdConfig() {
        CmGameAdConfig externalData = loadExternalAdConfig();
        // A saved file that parses but holds a null or empty ad list is treated as absent, so the
        // asset copy is used instead.
        if (externalData != null && externalData.getAdConfig() != null
                && externalData.getAdConfig().size() > 0) {
            GameLog.info("gamesdk_AdPool", "getAdConfig from saved data");
            return externalData;
        }

        String dataJson = AssetFiles.readText(AppContext.getContext(), "cmgamesdk_ad_config.json");
        if (TextUtils.isEmpty(dataJson)) {
            GameLog.info("gamesdk_AdPool", "getAdConfig asset file data not found");
            return null;
        }
        return JsonUtils.fromJson(CmGameAdConfig.class, dataJson);
    }

    public static void saveAdConfig(String dataJson) {
        File parent = FileUtils.getStorageDir(AppContext.getContext());
        if (parent == null) {
            return;
        }
        // Must build the same path as loadExternalAdConfig. The string is written unparsed, so a
        // bad save only shows up as a fallback to the asset copy on the next load.
        String autoWriteFilePath = PathUtils.appendSeparator(parent.getPath());
        FileUtils.writeFile(autoWriteFilePath + "cmgamenet_ad_config.json", dataJson);
    }

    private static CmGameAdConfig loadExternalAdConfig() {
        File parent = FileUtils.getStorageDir(AppContext.getContext());
        if (parent == null) {
            return null;
        }
        String autoWriteFilePath = PathUtils.appendSeparator(parent.getPath());
        final String dataJson = FileUtils.readFile(autoWriteFilePath + "cmgamenet_ad_config.json");
        if (TextUtils.isEmpty(dataJson)) {
            GameLog.info("gamesdk_AdPool", "external data empty");
            return null;
        }
        return JsonUtils.fromJson(CmGameAdConfig.class, dataJson);
    }
}
