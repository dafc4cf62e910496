/*
 * Base dialog built from the durec_list_dialog layout, with an optional title, a message area
 * replaced by added content, a close button and a loading overlay. show refuses to display over a
 * finishing or destroyed Activity and ignores a window-token failure. While the loading view is
 * visible, the back key hides it and touch-down events are swallowed. While attached to a window,
 * the dialog listens for ACTION_CLOSE_SYSTEM_DIALOGS broadcasts and passes home-key presses to
 * homeKeyHandler, registering on attach and unregistering on detach.
 */
package com.zensavan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.CustomDialog;

public class ListBaseDialog extends Dialog {
    private View containerView;
    private TextView titleView;
    private View titlePanel;
    private TextView messageView;
    protected ScrollView contentScrollView;
    private FrameLayout contentPanel;
    protected TextView posButton;
    protected TextView negButton;
    private View buttonPanel;
    private View loadingView;
    private ImageView closeButton;
    private DialogInterface.OnClickListener closeListener;
    private DialogInterface.OnDismissListener dismissListener;
    private CustomDialog.ProgressDismissListener progressDismissListener;
    private CustomDialog.HomePressedListener homeKeyHandler;

    public ListBaseDialog(Context context) {
        // Applies the custom dialog theme and layout before any findViewById call, because every
        // view field below comes from that layout.
        super(context, R.style.DurecTheme_CustomDialog);

        setContentView(R.layout.durec_list_dialog);

        // Touches outside the window do not close this dialog by default. Subclasses can turn this
        // back on.
        setCanceledOnTouchOutside(false);

        containerView = findViewById(R.id.container);

        titleView = (TextView) this.findViewById(R.id.title);
        titlePanel = (View) this.findViewById(R.id.title_panel);
        messageView = (TextView) this.findViewById(R.id.message);
        contentScrollView = (ScrollView) this.findViewById(R.id.content_panel_scroll_view);
        contentPanel = (FrameLayout) this.findViewById(R.id.content_panel);
        posButton = (TextView) this.findViewById(R.id.pos_btn);
        negButton = (TextView) this.findViewById(R.id.neg_btn);
        buttonPanel = (View) this.findViewById(R.id.btn_panel);

        loadingView = this.findViewById(R.id.durec_loading_view);

        closeButton = (ImageView) this.findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a close listener set, the close button reports which = 5 and leaves closing
                // to the listener. Without one, the dialog is simply cancelled.
                if (closeListener != null) {
                    closeListener.onClick(ListBaseDialog.this, 5);
                } else {
                    cancel();
                }
            }
        });
    }

    @Override
    public void show() {
        // Showing a dialog over an Activity that is finishing or already destroyed has no valid
        // window to attach to, so the call is dropped quietly.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        // BadTokenException can still be thrown when the window token has already gone away, and
        // it is swallowed so that show never crashes the caller.
        try {
            super.show();
        } catch (WindowManager.BadTokenException ex) {

        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getString(titleId));
    }

    /**
     * A null title hides the whole title panel. Any other text, including an empty string, makes
     * the panel and the text view visible.
     */
    public void setTitleText(String title) {
        if (title == null) {
            titlePanel.setVisibility(View.GONE);
        } else {
            if (titlePanel.getVisibility() != View.VISIBLE) {
                titlePanel.setVisibility(View.VISIBLE);
            }
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * Added content takes the message text's place and is stacked inside contentPanel. A null view
     * changes nothing.
     */
    public void addContentView(View contentView) {
        if (contentView != null) {
            messageView.setVisibility(View.GONE);
            contentPanel.addView(contentView);
        }
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Keeps its own reference to the listener as well as registering it with Dialog in the
        // usual way.
        dismissListener = onDismissListener;
        super.setOnDismissListener(onDismissListener);
    }

    private boolean isLoadingShown() {
        return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Assumes the loading view exists in the layout. After hiding it, this tells
     * progressDismissListener, if one is set, that loading was dismissed.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        if (progressDismissListener != null) {
            progressDismissListener.onDismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While loading is shown, Back only removes the overlay and is consumed. A second Back
        // then reaches Dialog's normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLoadingShown()) {
                hideLoading();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // register and unregister HomeKey receiver
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast for several reasons, and only the reason extra
            // "homekey" counts as a Home press.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    if (homeKeyHandler != null) {
                        homeKeyHandler.onHomePressed();
                    }
                }
            }
        }
    };

    private void registerHomeKeyReceiver() {
        IntentFilter homeKeyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Called from onAttachedToWindow and paired with unregisterHomeKeyReceiver in
        // onDetachedFromWindow, so the receiver is live only while the dialog has a window.
        getContext().registerReceiver(homeKeyReceiver, homeKeyFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // Unregistering a receiver that is not registered throws, so the failure is logged and not
        // passed on.
        try {
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception ex) {
            RecorderLog.logInfo("ListBaseDialog","unregisterHomeKeyReceiver error:" + ex.getMessage());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerHomeKeyReceiver();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While loading is shown, a touch-down is consumed so the overlay cannot be dismissed by
        // touching outside.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isLoadingShown()) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
