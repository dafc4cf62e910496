/*
 * Holds one BubbleConfig and at most one PopupWindow. setConfig, setBubbleConfig and addBubble all
 * just replace the config. show() closes any open popup and builds a new one from the config. The
 * popup's own dismiss listener clears the field and notifies the BubbleDismissListener, whether
 * the bubble closed by an outside tap, a tap on its text or dismiss().
 */
package com.zensavan.bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A guide bubble: a short text shown in a popup above or below an anchor view, closed by a tap
 * outside or by dismiss(); the dismiss listener hears of it.
 */
public class DismissNotifier {
    private final Context context;
    private BubbleConfig config;
    private PopupWindow popupWindow;
    private BubbleDismissListener dismissListener;

    public DismissNotifier(Context context) {
        this.context = context;
    }

    public void setConfig(BubbleConfig config) {
        this.config = config;
    }

    public void setBubbleConfig(BubbleConfig config) {
        setConfig(config);
    }

    /**
     * Nothing is queued: a later config overwrites this one.
     */
    public void addBubble(BubbleConfig config) {
        setConfig(config);
    }

    public void setDismissListener(BubbleDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show(BubbleConfig config) {
        setConfig(config);
        show();
    }

    public void display() {
        show();
    }

    /** Shows the bubble of the current config; nothing happens without a config or an attached anchor. */
    public void show() {
        // getWindowToken stays null until the anchor is attached to a window, so nothing is shown
        // before then.
        if (config == null || config.anchor == null || config.anchor.getWindowToken() == null) {
            return;
        }
        // Closing the old popup fires its dismiss listener, so the listener also hears of a bubble
        // replaced by show().
        dismissPopup();
        TextView textView = new TextView(context);
        textView.setText(config.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(0xE0333333);
        // Zero or a negative value leaves the width unbounded.
        if (config.maxWidth > 0) {
            textView.setMaxWidth(config.maxWidth);
        }
        // Measured with unspecified specs so its height is known before showing; the above-anchor
        // offset needs it.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(true);
        // A background drawable lets outside touches close the popup on older platform versions.
        // It is transparent so only the text view's own colour shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(() -> {
            popupWindow = null;
            if (dismissListener != null) {
                dismissListener.onDismiss(DismissNotifier.this);
            }
        });
        textView.setOnClickListener(v -> dismiss());
        // For TOP, the offset moves the bubble up by the anchor's height plus its own. With a 48
        // px anchor and a 60 px bubble, yOff is -108, putting the bubble's bottom at the anchor's
        // top. Any other gravity leaves the bubble just under the anchor.
        int yOff = config.gravity == Gravity.TOP
                ? -(config.anchor.getHeight() + textView.getMeasuredHeight()) : 0;
        popupWindow.showAsDropDown(config.anchor, 0, yOff);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        dismissPopup();
    }

    private void dismissPopup() {
        if (popupWindow != null) {
            // window.dismiss() fires the listener above, which already nulls the field. The
            // assignment after it leaves the field null either way.
            PopupWindow window = popupWindow;
            window.dismiss();
            popupWindow = null;
        }
    }

    public interface BubbleDismissListener {
        void onDismiss(DismissNotifier notifier);
    }

    public static class BubbleConfig {
        CharSequence text;
        /**
         * By default the bubble sits under the anchor.
         */
        int gravity = Gravity.BOTTOM;
        int maxWidth;
        View anchor;

        public static class BubbleConfigBuilder {
            private final BubbleConfig config = new BubbleConfig();

            public BubbleConfigBuilder setText(CharSequence text) {
                config.text = text;
                return this;
            }

            public BubbleConfigBuilder setMessage(CharSequence text) {
                return setText(text);
            }

            public BubbleConfigBuilder setGravity(int gravity) {
                config.gravity = gravity;
                return this;
            }

            public BubbleConfigBuilder setMaxWidth(int maxWidth) {
                config.maxWidth = maxWidth;
                return this;
            }

            public BubbleConfigBuilder setAnchor(View anchor) {
                config.anchor = anchor;
                return this;
            }

            public BubbleConfigBuilder setAnchorView(View anchor) {
                return setAnchor(anchor);
            }

            /**
             * Returns the same object on every call, so later setter calls on the builder change a
             * config that was already built.
             */
            public BubbleConfig build() {
                return config;
            }
        }
    }
}
