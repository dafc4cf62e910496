/*
 * Shows a full-width guidance banner of fixed height that wraps the caller's view in an inflated
 * card with a close button. The banner closes itself five seconds after each show.
 */
package com.zensavan.floatingwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;

public class PermissionGuidanceWindow extends BaseFloatingWindow {
    private static final long GUIDANCE_SHOW_DURATION_MS = 5000L;

    public PermissionGuidanceWindow(Context context) {
        super(context);
        // default size: match parent
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDimensionPixelSize(R.dimen
                .durec_usage_permission_guidance_height));
    }

    @Override
    public void setContentView(View view) {
        // Every content view goes into a fresh card wrapper, replacing any previous one.
        super.setContentView(wrapInGuidanceCard(view));
    }

    @Override
    public void show() {
        super.show();
        // Each call posts its own dismiss timer; dismiss does nothing if the window is already
        // gone.
        ThreadHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, GUIDANCE_SHOW_DURATION_MS);
    }

    private View wrapInGuidanceCard(View contentView) {
        View root = LayoutInflater.from(context).inflate(R.layout
                .durec_permission_guidance, null);

        CardView cardView = (CardView) root.findViewById(R.id.guidance_layout);
        cardView.addView(contentView);

        View close = root.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }

    public void setHint(String hint) {
        // Searches the whole window tree, wrapper included, and silently skips when no view has
        // that id.
        TextView textView = (TextView) contentView.findViewById(R.id.hint);
        if (textView != null) {
            textView.setText(hint);
        }
    }
}
