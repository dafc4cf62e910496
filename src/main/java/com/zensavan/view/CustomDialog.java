/*
 * Builds a modal dialog from one inflated layout. The dialog can hold an optional title, a message
 * or custom content, up to two buttons, a close icon and a loading overlay. The constructor looks
 * up every child view once and stretches the window to full width, and the setters then show, hide
 * or restyle those views. Builder collects options, and create() applies them to a new instance in
 * a fixed order. While the loading view is visible, back presses and touch-downs are intercepted.
 * A broadcast receiver exists only while the dialog is attached to a window and reports home-key
 * presses to an optional listener.
 */
package com.zensavan.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.util.DisplayUtils;
import com.zensavan.util.RecorderLog;

public class CustomDialog extends Dialog {
    protected TextView mNegativeBtn;
    protected TextView mPositiveBtn;
    /**
     * Log tag used only when unregistering the home-key receiver fails.
     */
    private static final String TAG = "ddog";
    private TextView mTitle;
    private View mTitlePanel;
    private final View mTitleBottomLine;
    private TextView mMessage;
    private FrameLayout mContent;

    private View mBtnPanel;
    private ImageView mCloseBtn;
    private View mContainer;
    /**
     * 确定按钮
     */
    public static final int POSITIVE_BTN = 1;
    /**
     * 取消按钮
     */
    public static final int NEGATIVE_BTN = 2;
    protected ScrollView mContentPanelScrollView;
    /**
     * Code passed to the close listener; it differs from DialogInterface's BUTTON_POSITIVE (-1),
     * BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3), so a shared listener can tell the close icon
     * apart.
     */
    private static final int BUTTON_CLOSE = 5;


    /**
     * Each findViewById below expects its id to exist in durec_dialog; the view fields are
     * assigned only here, so every later setter depends on these lookups.
     */
    public CustomDialog(Context context) {
        super(context, R.style.DurecTheme_CustomDialog);
        setContentView(R.layout.durec_dialog);
        // Outside touches do not cancel by default; Builder.create turns this on only when
        // cancelable is set.
        setCanceledOnTouchOutside(false);
        mContainer = findViewById(R.id.container);
        mTitle = (TextView) findViewById(R.id.title);
        mTitlePanel = findViewById(R.id.title_panel);
        mTitleBottomLine = findViewById(R.id.dugame_quickaction_line);
        mMessage = (TextView) findViewById(R.id.message);
        mContentPanelScrollView = (ScrollView) findViewById(R.id.content_panel_scroll_view);
        mContent = (FrameLayout) findViewById(R.id.content_panel);
        mPositiveBtn = (TextView) findViewById(R.id.pos_btn);
        mNegativeBtn = (TextView) findViewById(R.id.neg_btn);
        mBtnPanel = findViewById(R.id.btn_panel);
        mLoadingView = findViewById(R.id.durec_loading_view);
        mCloseBtn = (ImageView) findViewById(R.id.dialog_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no close listener the icon cancels, which fires any cancel listener; with
                // one set, the listener decides and the dialog stays open unless it closes it.
                if (mCloseListener != null)
                    mCloseListener.onClick(CustomDialog.this, BUTTON_CLOSE);
                else
                    cancel();
            }
        });
        // The window is full width and content height, so horizontal inset comes from the
        // container's margins (see clearMargin).
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
    }

    public void clearCardViewEffect() {
    }

    public void setBackGround(Drawable drawableId) {
    }

    @Override
    public void show() {
        // Showing over a finishing or destroyed activity cannot add the window, so the call
        // returns early and the dialog stays hidden.
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        // A stale window token still makes super.show throw BadTokenException; it is swallowed, so
        // callers get no error and cannot assume the dialog is visible.
        try {
            super.show();
        } catch (WindowManager.BadTokenException ignored) {
        }

    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * Null hides the message row; any other string, the empty one included, makes it visible and
     * replaces the text.
     */
    public void setMessage(String text) {
        if (text == null) {
            mMessage.setVisibility(View.GONE);
        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }
            mMessage.setText(text);
        }
    }

    public void setMessageTextGravity(int gravity) {
        mMessage.setGravity(gravity);
    }

    public void setMessageLineSpace(float lineSpaceExtra, float lineSpaceMultiplier) {
        mMessage.setLineSpacing(lineSpaceExtra, lineSpaceMultiplier);
    }

    public void setMessageTextSizeSp(float size) {
        mMessage.setTextSize(size);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    /**
     * Null collapses the whole title panel; otherwise the panel, the title text and its divider
     * line are all made visible, which undoes an earlier showTitle(false).
     */
    public void setTitle(String title) {
        if (title == null) {
            mTitlePanel.setVisibility(View.GONE);
        } else {
            if (mTitlePanel.getVisibility() != View.VISIBLE) {
                mTitlePanel.setVisibility(View.VISIBLE);
            }
            mTitle.setVisibility(View.VISIBLE);
            mTitleBottomLine.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }

    }

    /**
     * Children are never removed, so each call stacks another view in the content panel; the
     * message stays hidden unless setMessage is called afterwards. Null is ignored.
     */
    public void setView(View view) {
        if (view != null) {
            mMessage.setVisibility(View.GONE);
            mContent.addView(view);
        }
    }

    public void setPositiveButton(int resourceId, OnClickListener listener) {
        setPositiveButton(getContext().getString(resourceId), listener);
    }

    /**
     * 设置确定按钮的背景图
     *
     * @param background 背景图
     */
    public void setPosBtnBg(Drawable background) {
        mPositiveBtn.setBackground(background);
    }

    /**
     * 设置取消按钮的背景图
     *
     * @param background 背景图
     */
    public void setNegativeButtonBg(Drawable background) {
        mNegativeBtn.setBackground(background);
    }

    /**
     * Non-null text is shown upper-cased and reveals the button row. Null hides this button and
     * collapses the row only when the negative button is hidden too. The click handler is replaced
     * on every call: a null listener makes the button just dismiss, otherwise the listener gets
     * BUTTON_POSITIVE and must close the dialog itself.
     */
    public void setPositiveButton(String text, final OnClickListener listener) {
        if (text != null) {
            mPositiveBtn.setVisibility(View.VISIBLE);
            mPositiveBtn.setText(text.toUpperCase());
            mBtnPanel.setVisibility(View.VISIBLE);
        } else {
            mPositiveBtn.setVisibility(View.GONE);
            if (mNegativeBtn.getVisibility() != View.VISIBLE) {
                mBtnPanel.setVisibility(View.GONE);
            }
        }
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, DialogInterface.BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setPanelScrollviewMarginBottom(int bottomMargin) {
        // The scroll view's parent must use margin layout parameters.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mContentPanelScrollView.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        // Reassigning the params makes the view request a new layout, so the margin also takes
        // effect on a dialog already shown.
        mContentPanelScrollView.setLayoutParams(lp);
    }

    /**
     * 清除弹窗左右的间隔
     *
     * @param clearMargin true: 去除左右两边的间距，false: 默认间隔
     */
    public void clearMargin(boolean clearMargin) {
        // Both branches cast to FrameLayout.LayoutParams, so the container's parent must be a
        // FrameLayout; the params are changed in place without setLayoutParams.
        if (clearMargin) {
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mContainer.getLayoutParams());
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mContainer.getLayoutParams());
            // Restores 30dp on the left and right, converted to pixels, with top and bottom at
            // zero.
            layoutParams.setMargins(DisplayUtils.dpToPx(30), 0, DisplayUtils.dpToPx(30), 0);
        }
    }

    public void setNegativeButton(int resourceId, OnClickListener listener) {
        setNegativeButton(getContext().getString(resourceId), listener);
    }

    /**
     * Mirrors setPositiveButton: null text hides the button and drops the row only if the positive
     * button is hidden; a null listener dismisses, otherwise the listener receives
     * BUTTON_NEGATIVE.
     */
    public void setNegativeButton(String text, final OnClickListener listener) {
        if (text != null) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            mNegativeBtn.setText(text.toUpperCase());
            mBtnPanel.setVisibility(View.VISIBLE);
        } else {
            mNegativeBtn.setVisibility(View.GONE);
            if (mPositiveBtn.getVisibility() != View.VISIBLE) {
                mBtnPanel.setVisibility(View.GONE);
            }

        }

        mNegativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * 设置取消按钮的文字
     *
     * @param resourceId 文字对应的资源id
     */
    public void setNegativeButtonText(int resourceId) {
        // Unlike setNegativeButton, the text is set as-is rather than upper-cased, and visibility
        // and click handling stay unchanged.
        String text = getContext().getString(resourceId);
        mNegativeBtn.setText(text);
    }

    public void showCloseButton(boolean show) {
        mCloseBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), not this class's
     * POSITIVE_BTN or NEGATIVE_BTN; any other value, such as the Builder's default 0, changes
     * nothing.
     */
    public void setButtonStyleReverse(int whichButton) {
        TextView btnDialog = null;
        if (whichButton == BUTTON_POSITIVE) {
            btnDialog = mPositiveBtn;
        } else if (whichButton == BUTTON_NEGATIVE) {
            btnDialog = mNegativeBtn;
        }
        if (btnDialog != null) {
            Resources resources = btnDialog.getResources();
            btnDialog.setBackgroundResource(R.drawable.durec_common_ok_btn_selector_reverse);
            // Background and text colour are swapped together, so the chosen button uses the
            // reversed pair of resources.
            btnDialog.setTextColor(resources.getColorStateList(R.color.durec_common_ok_btn_text_color_reverse));
        }
    }

    /**
     * Keeps options in fields and applies them only in create(), to a new CustomDialog on each
     * call.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String positiveText;
        private int buttonStyle;
        private String negativeText;
        private String message;
        private View contentView;
        private boolean cancelable;
        private OnCancelListener cancelListener;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private boolean showCloseButton;
        private OnDismissListener dismissListener;
        private OnKeyListener keyListener;
        private Drawable positiveBtnBg;
        private Drawable negativeBtnBg;
        private int width;
        private int height;
        private float dimAmount;
        private int gravity;
        private int windowAnimations;
        private boolean cardViewEffect;
        private int drawableTop;
        private int drawableRight;
        private int drawableBottom;
        private int drawableLeft;
        private int messageGravity;
        private float lineSpacingExtra;
        private float lineSpacingMultiplier;
        private float textSizeSp;
        private Drawable backgroundDrawable;
        private boolean clearMargin;

        /**
         * Negative values mark an option as unset. For width and height, -100 is neither a
         * positive size nor MATCH_PARENT (-1) or WRAP_CONTENT (-2). For dim, gravity and
         * animations, -1 fails create()'s > 0 checks.
         */
        public Builder(Context context) {
            this.context = context;
            showCloseButton = false;
            cancelable = false;
            width = -100;
            height = -100;
            dimAmount = -1;
            gravity = -1;
            windowAnimations = -1;
            drawableLeft = 0;
            drawableTop = 0;
            drawableRight = 0;
            drawableBottom = 0;
        }


        public Builder setMessage(int message) {
            // getText returns a CharSequence; the cast requires the resource to be plain text,
            // since styled text is not a String. The other int-based setters here make the same
            // cast.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setPositiveBtnBg(Drawable drawable) {
            positiveBtnBg = drawable;
            return this;
        }


        public Builder setNegativeBtnBg(Drawable drawable) {
            negativeBtnBg = drawable;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The listener is stored even when null; create then gives the button a plain dismiss on
         * click.
         */
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public Builder setShowCloseButton(boolean show) {
            this.showCloseButton = show;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setWindowAnimations(int res) {
            this.windowAnimations = res;
            return this;
        }

        public Builder setBackground(Drawable drawable) {
            this.backgroundDrawable = drawable;
            return this;
        }

        public Builder setClearMargin(boolean clearMargin) {
            this.clearMargin = clearMargin;
            return this;
        }

        public CustomDialog create() {
            return create(context);
        }

        /**
         * The dialog is built with the given context, while the strings were already resolved with
         * the Builder's own context.
         */
        public CustomDialog create(Context context) {
            CustomDialog dialog = new CustomDialog(context);
            // The message is applied before the content view because setView hides the message;
            // with both set, the view wins.
            if (message != null) {
                dialog.setMessage(message);
            }
            if (title != null) {
                dialog.setTitle(title);
            }
            // Buttons are touched only when text was given, so by default both keep the layout's
            // initial visibility.
            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }
            if (contentView != null) {
                dialog.setView(contentView);
            }
            if (positiveBtnBg != null) {
                dialog.setPosBtnBg(positiveBtnBg);
            }
            if (negativeBtnBg != null) {
                dialog.setNegativeButtonBg(negativeBtnBg);
            }
            dialog.setButtonStyleReverse(buttonStyle);
            dialog.showCloseButton(showCloseButton);
            // cancelable also enables cancel on outside touch; when it is false, both back-key
            // cancel and the constructor's outside-touch setting stay off.
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            // Uses the same accepted range as setWidth, so the -100 default is skipped, while -1
            // gives a full-width container; height below follows the same rule.
            if (width > 0 || width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialog.setWidth(width);
            }
            if (height > 0 || height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialog.setHeight(height);
            }
            // Zero or negative dim values leave the window's dimming as it is; the dim flag is
            // added so that dimAmount is honoured.
            if (dimAmount > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = dimAmount;
                    window.setAttributes(params);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
            // Gravity 0 (Gravity.NO_GRAVITY) and the -1 default are both skipped.
            if (gravity > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.gravity = gravity;
                    window.setAttributes(params);
                }
            }
            if (windowAnimations > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setWindowAnimations(windowAnimations);
                }
            }
            if (cardViewEffect) {
                dialog.clearCardViewEffect();
            }

            // The values are drawable resource ids and 0 means no drawable on that side, so when
            // all four are 0 the call is skipped.
            if (drawableLeft > 0 || drawableTop > 0 || drawableRight > 0 || drawableBottom > 0)
                dialog.setPositiveBtnCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
            if (messageGravity > 0) {
                dialog.setMessageTextGravity(messageGravity);
            }
            // Both values must be positive; if either is not, neither is applied.
            if (lineSpacingExtra > 0 && lineSpacingMultiplier > 0) {
                dialog.setMessageLineSpace(lineSpacingExtra, lineSpacingMultiplier);
            }
            if (textSizeSp > 0) {
                dialog.setMessageTextSizeSp(textSizeSp);
            }
            if (backgroundDrawable != null) {
                dialog.setBackGround(backgroundDrawable);
            }
            // Only true is applied; false keeps the layout's own margins rather than forcing the
            // 30dp ones.
            if (clearMargin) {
                dialog.clearMargin(true);
            }
            return dialog;
        }

        /**
         * show() already swallows BadTokenException, so the dialog is returned whether or not it
         * appeared.
         */
        public CustomDialog createAndShow() {
            final CustomDialog dailog = create();
            try {
                dailog.show();
            } catch (WindowManager.BadTokenException ignored) {
            }
            return dailog;
        }
    }

    /**
     * Null makes the close icon fall back to cancel().
     */
    private DialogInterface.OnClickListener mCloseListener;

    public void setCloseListener(DialogInterface.OnClickListener closeListener) {
        mCloseListener = closeListener;
    }

    public void showTitle(boolean show) {
        mTitlePanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Accepts positive pixel sizes or MATCH_PARENT (-1) and WRAP_CONTENT (-2), and ignores
     * anything else. The container params are edited in place with no relayout requested, so
     * calling this before showing, as create does, lets the first layout use it.
     */
    public void setWidth(int width) {
        if (width > 0 || width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            params.width = width;
        }
    }

    /**
     * Same rules as setWidth, applied to the container height.
     */
    public void setHeight(int height) {
        if (height > 0 || height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            params.height = height;
        }
    }

    /**
     * FLAG_DIM_BEHIND is added because dimAmount has no effect without it.
     */
    public void setDimAmount(float dimAmount) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = dimAmount;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = gravity;
            window.setAttributes(params);
        }
    }

    public void setWindowAnimations(int res) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(res);
        }
    }

    /**
     * The content panel's parent must use margin layout params; the margin is changed in place
     * without requesting a layout.
     */
    public void setContentLayoutTopMargin(int topMargin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mContent.getLayoutParams();
        lp.topMargin = topMargin;
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        mContent.setPadding(left, top, right, bottom);
    }

    /**
     * Takes drawable resource ids, with 0 meaning none on that side, each sized to its intrinsic
     * bounds.
     */
    public void setPositiveBtnCompoundDrawables(int left, int top, int right, int bottom) {
        mPositiveBtn.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * Records the listener so getOnDismissListener can return it, then passes it on so Dialog
     * still calls it on dismiss.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        super.setOnDismissListener(listener);
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return mDismissListener;
    }

    /**
     * 设置确定或者取消按钮是否可点击
     */
    public void setViewEnable(int whichBtn, boolean enable) {
        // Uses POSITIVE_BTN (1) and NEGATIVE_BTN (2); DialogInterface's negative button codes
        // match neither and do nothing.
        if (whichBtn == POSITIVE_BTN) {
            mPositiveBtn.setEnabled(enable);
        } else if (whichBtn == NEGATIVE_BTN) {
            mNegativeBtn.setEnabled(enable);
        }
    }

    public interface ProgressDismissListener {
        void onDismiss();
    }

    private ProgressDismissListener mProgressBarDismissListener;
    private View mLoadingView;

    /**
     * The loading view's visibility is the only busy state; the key and touch handlers below read
     * it.
     */
    private boolean isProgressBarShowing() {
        return mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces any earlier listener; a null listener is allowed and is skipped on hide.
     */
    public void showProgressBar(ProgressDismissListener listener) {
        mProgressBarDismissListener = listener;
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener runs on every call, even when the loading view was already hidden.
     */
    public void hideProgressBar() {
        mLoadingView.setVisibility(View.GONE);
        if (mProgressBarDismissListener != null) {
            mProgressBarDismissListener.onDismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press while loading only hides the loader and consumes the key, so the dialog is
        // not cancelled; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isProgressBarShowing()) {
            hideProgressBar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Registered with the dialog's context on attach and paired with the unregister in
     * onDetachedFromWindow, so the receiver lives only while the dialog is attached.
     */
    private void registerHomeKeyReceiver() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // Unregistering a receiver that is not registered throws, so failures here are only
        // logged.
        try {
            getContext().unregisterReceiver(mHomeKeyReceiver);
        } catch (Exception e) {
            RecorderLog.logInfo(TAG, "unregisterHomeKeyReceiver error:" + e.getMessage());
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

    /**
     * Only ACTION_CLOSE_SYSTEM_DIALOGS broadcasts whose "reason" extra is "homekey" reach the home
     * listener; other reasons are ignored.
     */
    private BroadcastReceiver mHomeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // TextUtils.equals returns false for a null reason, so a broadcast without that
                // extra is ignored.
                if (TextUtils.equals(reason, "homekey")) {
                    if (mHomePressedListener != null) {
                        mHomePressedListener.onHomePressed();
                    }
                }
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is swallowed while loading; other actions still reach Dialog's default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isProgressBarShowing()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Null means home-key presses are ignored.
     */
    private HomePressedListener mHomePressedListener;

    public void setOnHomePressedListener(HomePressedListener listener) {
        mHomePressedListener = listener;
    }

    public interface HomePressedListener {
        void onHomePressed();
    }
}
