/*
 * A collapsible menu. After inflation, a handle toggles the item group between shown and gone, and
 * four items each forward their tap to the matching method of one MenuController listener.
 */
package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.menu.MenuController;

/**
 * The floating menu: a handle that opens more games, feedback, login and exit.
 */
public class FloatMenuView extends LinearLayout {
    private MenuController.OnMenuItemClickListener listener;

    public FloatMenuView(Context context) {
        super(context);
    }

    public FloatMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up once and captured, so the handle keeps toggling the same group for the view's
        // lifetime.
        final View items = findViewById(R.id.cmgame_sdk_float_items);
        findViewById(R.id.cmgame_sdk_float_handle).setOnClickListener(
                v -> items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE));
        findViewById(R.id.cmgame_sdk_menu_more).setOnClickListener(v -> {
            // Each item checks the listener when tapped, so taps before setClickItemListener are
            // ignored rather than failing.
            if (listener != null) listener.onMoreGamesClick();
        });
        findViewById(R.id.cmgame_sdk_menu_feedback).setOnClickListener(v -> {
            if (listener != null) listener.onFeedbackClick();
        });
        findViewById(R.id.cmgame_sdk_menu_login).setOnClickListener(v -> {
            if (listener != null) listener.onLoginClick();
        });
        findViewById(R.id.cmgame_sdk_menu_exit).setOnClickListener(v -> {
            if (listener != null) listener.onExitClick();
        });
    }

    /**
     * Replaces any earlier listener; null turns all four items into no-ops.
     */
    public void setClickItemListener(MenuController.OnMenuItemClickListener listener) {
        this.listener = listener;
    }
}
