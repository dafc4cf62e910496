package com.zensavan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;

/**
 * A popup dialog. This is not a dialog which {@link android.app.Dialog Dialog} showed;
 * it is added to its own window through the {@link WindowManager}.
 */
public class LpPopupDialog extends FrameLayout {

    /**
     * Window parameters used by show() and updateWindow(); the setters edit this object in place.
     */
    private WindowManager.LayoutParams layoutParams;

    protected final WindowManager windowManager;
    private FrameLayout contentPanel;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private View buttonPanel;
    private View closeView;
    private View container;
    private TextView titleView;
    private View titlePanel;
    private View quickActionLine;

    /**
     * Keeps the view from being added to the window twice, or removed when it was never added.
     */
    private boolean shown = false;

    private CancelListener cancelListener;
    private boolean cancelOnTouchOutside;

    private ClickListener closeListener;
    private HideListener hideListener;
    private View loadingView;
    private DismissListener dismissListener;
    //home键退出
    private boolean cancelOnHomeKey;
    /**
     * Only the "homekey" reason of the close-system-dialogs broadcast cancels, and only when
     * cancelOnHomeKey is set.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (LpPopupDialog.this.cancelOnHomeKey && TextUtils.equals(reason, "homekey")) {
                    //点击home键
                    cancel();
                }
            }
        }
    };

    public LpPopupDialog(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Must run before the content is set. It calls the overridable getWindowType(), which in a
        // subclass runs before that subclass's own fields are initialized.
        initWindowParams();

        setContentView(R.layout.rec_pop_dialog);

        bindViews();
    }

    private void bindViews() {
        container = findViewById(R.id.container);
        titleView = (TextView) findViewById(R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        loadingView = findViewById(R.id.durec_loading_view);

        closeView = findViewById(R.id.dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a close listener, the button reports 5 to it. Without one it cancels, which
                // also notifies the cancel listener.
                if (LpPopupDialog.this.closeListener != null) {
                    LpPopupDialog.this.closeListener.onClick(LpPopupDialog.this, 5);
                } else {
                    LpPopupDialog.this.cancel();
                }
            }
        });
        messageView = (TextView) findViewById(R.id.message);
        contentPanel = (FrameLayout) findViewById(R.id.content_panel);
        positiveButton = (TextView) findViewById(R.id.pos_btn);
        negativeButton = (TextView) findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);
        quickActionLine = findViewById(R.id.dugame_quickaction_line);
    }

    private void initWindowParams() {
        // The window fills the screen so touches outside the centered content still reach this
        // root view. FLAG_DIM_BEHIND darkens what lies behind it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGBA_8888);

        // Default dim; setDimAmount only replaces it with a positive value.
        layoutParams.dimAmount = 0.5f;
        layoutParams.windowAnimations = R.style.durec_common_dialog_anim;
        layoutParams.gravity = Gravity.CENTER;
    }

    protected int getWindowType() {
        return AppPermissionChecker.getInstance().getWindowType(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on every attach and unregistering on every detach keeps the pair balanced
        // across repeated show and dismiss.
        registerHomeKeyReceiver();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(homeKeyReceiver, filter);
    }

    private void unregisterHomeKeyReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // logged and ignored.
        try {
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            RecorderLog.logInfo("dpdg", "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    private void setContentView(View view) {
        // Layout params that came from the XML are kept. A view without params gets wrap-content
        // size with side margins.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.durec_common_dialog_out_margin);
            lp.setMargins(margin, 0, margin, 0);
        }
        lp.gravity = Gravity.CENTER;
        // Consumes touches on the content itself, so they never reach this root's onTouchEvent,
        // which treats every touch it sees as outside the content.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { return true; }
        });
        addView(view, lp);
    }

    private void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as parent with attachToRoot false resolves the XML layout params as
        // FrameLayout params without adding the view here.
        setContentView(inflater.inflate(layoutResID, this, false));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back first hides a visible loading view; only a later back press can cancel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && isLoadingVisible()) {
            dismissLoading();
            return true;
        }
        // The back key cancels only when cancel-on-touch-outside is enabled; otherwise default
        // handling applies.
        if (cancelOnTouchOutside && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While loading is visible, outside touches are swallowed without canceling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isLoadingVisible()) {
            return true;
        }
        if (cancelOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public synchronized void show() {
        // Calling again while shown does nothing.
        if (!shown) {
            shown = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                // Not added, so a later show() tries again and dismiss() removes nothing.
                shown = false;
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        // Listeners run only after removeView returns. Any exception in that block, including one
        // thrown by a listener, is swallowed.
        if (shown) {
            shown = false;
            try {
                windowManager.removeView(this);
                if (dismissListener != null) {
                    dismissListener.onDismiss(this);
                }
                if (hideListener != null) {
                    hideListener.onHide();
                }
            } catch (Exception ignored) {}
        }
    }

    public void updateWindow() {
        // Before show() nothing is sent; the edited params are picked up by the next addView.
        if (shown) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                RecorderLog.logWarning("dpdg", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void cancel() {
        // The cancel listener runs before dismissal, even when the dialog is not shown.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        dismiss();
    }

    public void setMessage(int message) {
        setMessage(getContext().getString(message));
    }

    public void setMessage(String message) {
        // A null message hides the message view; any non-null text, even empty, shows it.
        if (message == null) {
            messageView.setVisibility(GONE);
        } else {
            if (messageView.getVisibility() != VISIBLE) {
                messageView.setVisibility(VISIBLE);
            }
            messageView.setText(message);
        }
    }

    public void setTitle(String message) {
        // A null title hides the whole title panel. Non-null text also makes quickActionLine
        // visible.
        if(message == null) {
            titlePanel.setVisibility(GONE);
        } else {
            if (titlePanel.getVisibility() != VISIBLE) {
                titlePanel.setVisibility(VISIBLE);
            }
            titleView.setVisibility(VISIBLE);
            quickActionLine.setVisibility(VISIBLE);
            titleView.setText(message);
        }
    }

    public void setView(View view) {
        // Hides the message. Each call appends another child to contentPanel instead of replacing
        // the previous one.
        if (view != null) {
            messageView.setVisibility(GONE);
            contentPanel.addView(view);
        }
    }

    public void setPositiveButton(String text, final ClickListener listener) {
        // The button panel is hidden only when both buttons are gone.
        if (text != null) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setText(text);
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(GONE);
            if (negativeButton.getVisibility() != VISIBLE) {
                buttonPanel.setVisibility(GONE);
            }
        }

        // A null listener leaves any earlier click listener on the positive button in place.
        if (listener != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(LpPopupDialog.this, -1);
                }
            });
        }
    }

    public void setNegativeButton(String text, final ClickListener listener) {
        if (text != null) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setText(text);
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(GONE);
            if (positiveButton.getVisibility() != VISIBLE) {
                buttonPanel.setVisibility(GONE);
            }
        }

        // A click listener is always set here. With no listener given, a click dismisses without
        // calling the cancel listener.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(LpPopupDialog.this, -2);
                } else {
                    LpPopupDialog.this.dismiss();
                }
            }
        });
    }

    public void setWidth(int width) {
        // Accepts a positive pixel size, MATCH_PARENT or WRAP_CONTENT; other values, such as the
        // Builder's -100 default, are ignored. The params are changed in place and take effect on
        // the next layout pass.
        if (width > 0 || width == ViewGroup.LayoutParams.MATCH_PARENT
                || width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            container.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        // Same accepted values as setWidth.
        if (height > 0 || height == ViewGroup.LayoutParams.MATCH_PARENT
                || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            container.getLayoutParams().height = height;
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        cancelOnTouchOutside = cancel;
    }

    /**
     * Set the callback to be invoked when the dialog is canceled.
     *
     * @param listener a {@link CancelListener CancelListener}
     */
    public void setOnCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Control the visibility of the native close button.
     *
     * @param visible whether the button is visible.
     */
    public void setCloseButtonVisible(boolean visible) {
        closeView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Set a close button click listener.
     *
     * @param listener the listener be invoked when close button was clicked.
     */
    public void setOnCloseListener(ClickListener listener) {
        this.closeListener = listener;
    }

    /**
     * Set the window type, e.g. the one returned by
     * {@link AppPermissionChecker#getWindowType(Context)}. Non-positive values are ignored.
     * @param type
     */
    public void setWindowType(int type) {
        if (type > 0) {
            this.layoutParams.type = type;
            updateWindow();
        }
    }

    /**
     * Sets the amount of dimming applied behind the window when it is displayed
     * (0.0 to 1.0, where 1.0 is full dimming and 0.0 is no dimming).
     * @see {@link WindowManager.LayoutParams#dimAmount}
     * @param dimAmount
     */
    public void setDimAmount(float dimAmount) {
        // A non-positive amount is ignored and the previous value, 0.5 by default, stays.
        if (dimAmount > 0) {
            this.layoutParams.dimAmount = dimAmount;
            updateWindow();
        }
    }

    /**
     * Specifying where on the screen you'd like the Window positioned.
     * @see {@link WindowManager.LayoutParams#gravity}
     * @param gravity
     */
    public void setGravity(int gravity) {
        this.layoutParams.gravity = gravity;
        updateWindow();
    }

    /**
     * Specifying the style animations on the window.
     * @see {@link WindowManager.LayoutParams#windowAnimations}
     * @param animations
     */
    public void setWindowAnimations(int animations) {
        this.layoutParams.windowAnimations = animations;
        updateWindow();
    }

    /**
     * The container in the layout must be a CardView for these casts. Removes elevation, corner
     * radius and background color.
     */
    public void flattenCard() {
        ((CardView) container).setCardElevation(0);
        ((CardView) container).setPreventCornerOverlap(false);
        ((CardView) container).setRadius(0);
        ((CardView) container).setBackgroundColor(0x00000000);
    }

    /**
     * Whether cancel the dialog and all its widget, when home key down.
     */
    public void setCancelWhenHomeKeyDown(boolean cancel) {
        this.cancelOnHomeKey = cancel;
    }

    private boolean isLoadingVisible() {
        // A layout without the loading view counts as not loading.
        return loadingView != null && loadingView.getVisibility() == VISIBLE;
    }

    public void dismissLoading() {
        // Also run by the back key while loading is visible. The window stays; only the hide
        // listener is notified.
        loadingView.setVisibility(GONE);
        if (hideListener != null) {
            hideListener.onHide();
        }
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Listener which listen the event of user clicks cancel button, or touches
     * outside of the dialog.
     */
    public interface CancelListener {
        /**
         * Invoked when the dialog is canceled.
         *
         * @param dialog the dialog which was canceled
         */
        void onCancel(LpPopupDialog dialog);
    }

    /**
     * Called from dismiss() once removeView has returned.
     */
    public interface DismissListener {
        void onDismiss(LpPopupDialog dialog);
    }

    public interface ClickListener {
        /**
         * Invoked when user clicks a button on the dialog.
         *
         * @param dialog the dialog which was clicked
         * @param which the button ID, Could be:
         * <ul>
         * <li>-1 for the positive button</li>
         * <li>-2 for the negative button</li>
         * <li>5 for the close button</li>
         * </ul>
         */
        void onClick(LpPopupDialog dialog, int which);
    }

    /**
     * Called from dismiss() and from dismissLoading().
     */
    public interface HideListener {
        void onHide();
    }

    /**
     * An helper class to build the dialog.
     */
    public static class Builder {

        private Context context;
        private boolean cancelOnTouchOutside;
        private int width, height, windowType, gravity, windowAnimations;
        private float dimAmount;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View customView;
        private ClickListener positiveListener;
        private ClickListener negativeListener;
        private CancelListener cancelListener;
        private DismissListener dismissListener;
        private boolean closeButtonVisible;
        private boolean cardStyle;
        private boolean cancelOnHomeKey;

        /**
         * @param context context to build the dialog
         */
        public Builder(Context context) {
            this.context = context;
            cancelOnTouchOutside = false;
            // -100 is neither a positive size nor MATCH_PARENT (-1) or WRAP_CONTENT (-2), so it
            // marks width and height as unset. -1 marks type, dim, gravity and animations as
            // unset.
            width = -100;
            height = -100;
            windowType = -1;
            dimAmount = -1;
            gravity = -1;
            windowAnimations = -1;
            cardStyle = false;
            cancelOnHomeKey = false;
        }

        public Builder setView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Set the text and click listener for positive button.
         *
         * @param resId
         * @param listener the listener be invoked when user clicked positive button.
         * @return the builder
         */
        public Builder setPositiveButton(int resId, ClickListener listener) {
            // getText returns a CharSequence, so the cast expects a plain string resource without
            // styling.
            this.positiveText = (String) context.getText(resId);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Set the text and click listener for negative button.
         *
         * @param resId
         * @param listener the listener be invoked when user clicked negative button.
         * @return the builder
         */
        public Builder setNegativeButton(int resId, ClickListener listener) {
            // Same plain-string expectation as the positive button text.
            this.negativeText = (String) context.getText(resId);
            this.negativeListener = listener;
            return this;
        }

        /**
         * Sets whether the dialog is canceled when touched outside the window's
         * bounds.
         *
         * @param cancel true, the dialog is canceled; otherwise the dialog is not canceled.
         * @return the builder
         */
        public Builder setCancelOnTouchOutside(boolean cancel) {
            this.cancelOnTouchOutside = cancel;
            return this;
        }

        /**
         * Sets the callback to be invoked when the dialog is canceled.
         *
         * @param listener the listener be invoked when the dialog is canceled.
         * @return the builder
         */
        public Builder setOnCancelListener(CancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Control the visibility of the native close button.
         *
         * @param visible whether the button is visible
         * @return the builder.
         */
        public Builder setCloseButtonVisible(boolean visible) {
            this.closeButtonVisible = visible;
            return this;
        }

        /**
         * Whether cancel the dialog and all its widget, when home key down.
         */
        public Builder setCancelWhenHomeKeyDown(boolean cancel) {
            this.cancelOnHomeKey = cancel;
            return this;
        }

        /**
         * Create a dialog base on current settings.
         *
         * @return the dialog.
         */
        public LpPopupDialog create() {
            return create(context);
        }

        /**
         * Create a dialog base on current settings.
         *
         * @return the dialog.
         */
        public LpPopupDialog create(Context context) {
            // Fields left at their unset values are skipped below, so the dialog's own defaults
            // remain.
            LpPopupDialog dialog = new LpPopupDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if(title != null){
                dialog.setTitle(title);
            }
            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }
            if (customView != null) {
                dialog.setView(customView);
            }
            // Always applied, so leaving it unset turns off both touch-outside and back-key
            // cancel.
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            // Always applied; the close button is hidden unless set visible.
            dialog.setCloseButtonVisible(closeButtonVisible);
            if (width > 0 || width == ViewGroup.LayoutParams.MATCH_PARENT
                    || width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialog.setWidth(width);
            }
            if (height > 0 || height == ViewGroup.LayoutParams.MATCH_PARENT
                    || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialog.setHeight(height);
            }
            if (windowType > 0) {
                dialog.setWindowType(windowType);
            }
            if (dimAmount > 0) {
                dialog.setDimAmount(dimAmount);
            }
            // 0 is Gravity.NO_GRAVITY and is still applied; only the -1 default is skipped.
            if (gravity >= 0) {
                dialog.setGravity(gravity);
            }
            // Needs a positive style resource id; the -1 default keeps the dialog's own animation
            // style.
            if (windowAnimations > 0) {
                dialog.setWindowAnimations(windowAnimations);
            }
            if (cardStyle) {
                dialog.flattenCard();
            }
            // Always applied; home-key cancel is off unless enabled on the Builder.
            dialog.setCancelWhenHomeKeyDown(cancelOnHomeKey);
            return dialog;
        }

        /**
         * Create and show a dialog base on current settings.
         *
         * @return the dialog.
         */
        public LpPopupDialog show() {
            LpPopupDialog dialog = create();
            // The dialog is returned even when it could not be shown.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException ignored) {}
            return dialog;
        }
    }
}
