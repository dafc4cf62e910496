package com.cmcm.cmgame.launcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.activity.CommonWebviewActivity;
import com.cmcm.cmgame.activity.CubeActivity;

/**
 * Opens a card's target: a web page (http/https), a cube page (cmgame://cube?scene=..&title=..),
 * a game (cmgame://game?id=..) or, for a bare id, that game.
 */
public class GameLauncher {

    public static void launch(Context context, String target) {
        // A null or empty target is dropped before parsing.
        if (TextUtils.isEmpty(target)) {
            return;
        }
        launch(context, Uri.parse(target));
    }

    public static void launch(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            CommonWebviewActivity.start(context, uri.toString(), 0);
        } else if ("cmgame".equals(scheme) && "cube".equals(uri.getHost())) {
            CubeActivity.start(context, uri.getQueryParameter("scene"), uri.getQueryParameter("title"));
        } else if ("cmgame".equals(scheme) && "game".equals(uri.getHost())) {
            CmGameSdk.startGameById(uri.getQueryParameter("id"));
        } else if (scheme == null) {
            CmGameSdk.startGameById(uri.toString());
        }
    }
}
