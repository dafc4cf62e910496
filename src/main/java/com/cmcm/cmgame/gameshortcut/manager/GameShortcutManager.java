/*
 * Counts openings of one game in preferences and may offer, once, to pin a home-screen shortcut to
 * it when the user leaves. init must run first: it raises the open count and asks whether the
 * shortcut "cmgame_<id>" is already pinned. shouldShowOnExit needs at least 3 opens, no known pin
 * and no earlier offer. showOnExit records the offer, shows a dialog and finishes the activity on
 * either button, pinning first on OK.
 */
package com.cmcm.cmgame.gameshortcut.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.utils.PreferenceUtils;
import com.cmcm.shortcut.core.ShortcutHelper;
import com.cmcm.shortcut.core.ShortcutSpec;

/**
 * Offers, once per game from its third opening on, to pin a home-screen shortcut to the game when leaving it; the shortcut
 * opens the app with the game id (extra "game_id").
 */
public class GameShortcutManager {
    private final Activity activity;
    private final String gameId;
    /**
     * Stays false until the pin-state callback or a pin request reports otherwise.
     */
    private boolean pinned;

    public GameShortcutManager(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    public void init() {
        if (TextUtils.isEmpty(gameId)) {
            return;
        }
        GameInfo game = GameInfoCache.getGameInfo(gameId);
        if (game == null) {
            return;
        }
        // The per-game counter is kept across launches; on the third init it reaches 3, the
        // threshold shouldShowOnExit checks.
        PreferenceUtils.putInt("shortcut_opens_" + gameId, PreferenceUtils.getInt("shortcut_opens_" + gameId, 0) + 1);
        // The result arrives through the callback, so pinned may still be false when
        // shouldShowOnExit runs before it arrives.
        ShortcutHelper.checkPinnedState(activity, shortcutId(), game.getName(), new ShortcutHelper.PinCallback() {
            @Override
            public void onPinned() {
                pinned = true;
            }

            @Override
            public void onNotPinned() {
                pinned = false;
            }
        });
    }

    private String shortcutId() {
        return "cmgame_" + gameId;
    }

    /** From the third opening of a game on, until the user was asked once. */
    public boolean shouldShowOnExit() {
        // The game must still be in the cache, because showOnExit reads its name without a null
        // check.
        return !TextUtils.isEmpty(gameId) && !pinned && GameInfoCache.getGameInfo(gameId) != null
                && PreferenceUtils.getInt("shortcut_opens_" + gameId, 0) >= 3
                && !PreferenceUtils.getBoolean("shortcut_asked_" + gameId, false);
    }

    public void showOnExit() {
        // The flag is saved before the dialog opens, so an offer dismissed without pressing a
        // button still counts as made.
        PreferenceUtils.putBoolean("shortcut_asked_" + gameId, true);
        final GameInfo game = GameInfoCache.getGameInfo(gameId);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.cmgame_sdk_shortcut_ask, game.getName()))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    pin(game);
                    activity.finish();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> activity.finish())
                .show();
    }

    private void pin(GameInfo game) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // With no launch intent nothing is pinned and pinned keeps its value.
        if (intent == null) {
            return;
        }
        intent.setAction(Intent.ACTION_VIEW);
        // The shortcut opens the app's launch activity with ACTION_VIEW and the game id in the
        // extra "game_id".
        intent.putExtra("game_id", gameId);
        Drawable icon = ContextCompat.getDrawable(activity, R.drawable.cmgame_sdk_default_loading_game);
        ShortcutSpec spec = new ShortcutSpec.Builder(activity, shortcutId())
                .setShortLabel(game.getName())
                .setLongLabel(game.getName())
                .setIcon(icon)
                .setIntent(intent)
                .build();
        // pinned takes whatever requestPin returns.
        pinned = ShortcutHelper.requestPin(activity, spec.toShortcutInfoCompat(), null);
    }

    public void release() {
    }
}
