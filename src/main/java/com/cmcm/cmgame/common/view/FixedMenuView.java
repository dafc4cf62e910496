/*
 * A corner menu whose two text items, found by id among its children, forward taps to one
 * listener. init wires the taps and decides whether the more item is visible.
 */
package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.cmgame.R;

/**
 * The fixed menu at the game page's corner: "more" and "exit".
 */
public class FixedMenuView extends LinearLayout {
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onMoreClick();

        void onExitClick();
    }

    public FixedMenuView(Context context) {
        super(context);
    }

    public FixedMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The more button shows when more games or the popup may be shown. */
    public void init(boolean moreGamesEnabled, boolean popupEnabled) {
        // Both ids must already be inflated inside this view, because the results are used without
        // a null check.
        TextView more = findViewById(R.id.cmgame_sdk_menu_more);
        TextView exit = findViewById(R.id.cmgame_sdk_menu_exit);
        // For example init(false, true) still shows the item; only init(false, false) hides it.
        more.setVisibility(moreGamesEnabled || popupEnabled ? VISIBLE : GONE);
        more.setOnClickListener(v -> {
            // The listener is read at tap time, so it may be set before or after init.
            if (listener != null) {
                listener.onMoreClick();
            }
        });
        exit.setOnClickListener(v -> {
            if (listener != null) {
                listener.onExitClick();
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
