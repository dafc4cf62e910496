/*
 * Builds a vertical list of option buttons in code; each tap closes the dialog and calls the
 * matching method of the listener, which is set later, if any. The share option also opens the
 * system chooser for a plain-text send that carries gameId.
 */
package com.cmcm.cmgame.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.utils.AppContext;

/**
 * The game page's "more" panel: more games, share, feedback and (when allowed) login.
 */
public class GameMoreDialog extends Dialog {
    private OnItemClickListener listener;
    private final String gameId;
    private final int scene;

    public interface OnItemClickListener {
        void onMoreGamesClick();

        void onFeedbackClick();

        void onLoginClick();

        void onShareClick();
    }

    public GameMoreDialog(final Activity activity, String gameId, int scene) {
        super(activity, R.style.cmgamesdk_dialog);
        this.gameId = gameId;
        this.scene = scene;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // The lambdas read the listener field when tapped, not when built, so
        // setOnItemClickListener may come after construction.
        addItem(root, R.id.cmgame_sdk_more_games, R.string.cmgame_sdk_more_games, () -> listener.onMoreGamesClick());
        addItem(root, R.id.cmgame_sdk_more_share, R.string.cmgame_sdk_more_share, () -> {
            listener.onShareClick();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The shared text is the game id itself.
            share.putExtra(Intent.EXTRA_TEXT, gameId);
            activity.startActivity(Intent.createChooser(share, null));
        });
        addItem(root, R.id.cmgame_sdk_more_feedback, R.string.cmgame_sdk_more_feedback, () -> listener.onFeedbackClick());
        // The login button exists only when AppContext allows it, so onLoginClick cannot fire
        // otherwise.
        if (AppContext.isShowLogin()) {
            addItem(root, R.id.cmgame_sdk_more_login, R.string.cmgame_sdk_more_login, () -> listener.onLoginClick());
        }
        setContentView(root);
    }

    private void addItem(LinearLayout root, int id, int text, final Runnable action) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            // With no listener the tap only closes the dialog, and the share chooser does not open
            // either.
            if (listener != null) {
                action.run();
            }
        });
        root.addView(button);
    }

    /**
     * The scene is only stored and returned.
     */
    public int getScene() {
        return scene;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
