/*
 * Builds the exit-confirm dialog in code: a title, an optional QuitGameListView of games, and stay
 * and quit buttons. Each choice dismisses the dialog and then calls one Callback method:
 * onGameSelected with the picked id, onCancel, or onExit.
 */
package com.cmcm.cmgame.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.cmgame.QuitGameListView;
import com.cmcm.cmgame.R;
import com.cmcm.cmgame.utils.AppContext;

import java.util.List;

/**
 * Asks before leaving a game; shows up to two related games to switch to.
 */
public class GameExitDialog extends Dialog {

    public interface Callback {
        void onExit();

        void onGameSelected(String gameId);

        void onCancel();
    }

    public GameExitDialog(Activity activity, int style, List<String> games, String gameName, String gameId,
                          final Callback callback) {
        super(activity, R.style.cmgamesdk_dialog);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(32, 32, 32, 32);

        TextView title = new TextView(activity);
        title.setId(R.id.cmgame_sdk_exit_title);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFF222222);
        String tip = AppContext.getQuitGameConfirmTip();
        // An empty or null configured tip falls back to the string resource formatted with
        // gameName.
        title.setText(TextUtils.isEmpty(tip) ? activity.getString(R.string.cmgame_sdk_exit_tip, gameName) : tip);
        root.addView(title);

        // A null or empty games list skips the list view entirely.
        if (games != null && !games.isEmpty()) {
            QuitGameListView listView = new QuitGameListView(activity);
            listView.setShowData(games);
            listView.setGameStartListener(id -> {
                dismiss();
                callback.onGameSelected(id);
            });
            root.addView(listView);
        }

        LinearLayout buttons = new LinearLayout(activity);
        Button stay = new Button(activity);
        stay.setId(R.id.cmgame_sdk_exit_cancel);
        stay.setText(R.string.cmgame_sdk_exit_cancel);
        // dismiss does not fire the cancel listener, so onCancel runs only once here.
        stay.setOnClickListener(v -> {
            dismiss();
            callback.onCancel();
        });
        Button quit = new Button(activity);
        quit.setId(R.id.cmgame_sdk_exit_confirm);
        quit.setText(R.string.cmgame_sdk_exit_confirm);
        quit.setOnClickListener(v -> {
            dismiss();
            callback.onExit();
        });
        // Zero width with weight 1 splits the row into equal halves.
        buttons.addView(stay, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(quit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        // A back press or a touch outside cancels the dialog and reports onCancel; the button
        // paths above go through dismiss and do not reach this listener.
        setOnCancelListener(d -> callback.onCancel());
    }
}
