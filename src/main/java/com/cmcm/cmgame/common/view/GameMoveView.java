/*
 * Hosts the view supplied by a TopViewSource. setCmGameTopView puts it in place hidden, show
 * reveals it once a source is set, and destroy empties the frame and drops the source.
 */
package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.cmgame.topview.TopViewSource;

/**
 * Holds the host's top view over the game page; shown once the game has loaded.
 */
public class GameMoveView extends FrameLayout {
    private TopViewSource source;

    public GameMoveView(Context context) {
        super(context);
    }

    public GameMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCmGameTopView(TopViewSource source) {
        this.source = source;
        // The source must be non-null; a null view just leaves the frame empty and hidden.
        View view = source.getView();
        removeAllViews();
        if (view != null) {
            // A view can have only one parent, so it is detached from any earlier one; addView
            // would otherwise throw.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
        setVisibility(GONE);
    }

    public void show() {
        if (source != null) {
            setVisibility(VISIBLE);
        }
    }

    public void destroy() {
        removeAllViews();
        source = null;
    }
}
