/*
 * Builds a clickable frame that serves as one menu item, holding an optional content view over a
 * background drawable. The Builder collects layout params, background and content; build passes a
 * fresh copy of the background into the constructor, which applies params and background and adds
 * the content through addContentView.
 */
package com.zensavan.floatingwindow.menu.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DefaultMenuItemView extends FrameLayout {
    public DefaultMenuItemView(Context context,
                                FrameLayout.LayoutParams layoutParams,
                                Drawable background,
                                View contentView,
                                FrameLayout.LayoutParams contentLayoutParams) {
        super(context);
        setLayoutParams(layoutParams);
        // Routes through the private overload below to pick the API call the device supports.
        setBackgroundResource(background);
        if (contentView != null)
            addContentView(contentView, contentLayoutParams);
        // The frame takes the clicks; addContentView makes the content non-clickable so touches
        // reach the frame.
        this.setClickable(true);
    }

    public void addContentView(View contentView, FrameLayout.LayoutParams contentViewLayoutParams) {
        // Without params the content is wrapped, centered and inset 10 pixels on each side.
        if (contentViewLayoutParams == null) {
            contentViewLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );

            contentViewLayoutParams.setMargins(10, 10, 10, 10);
        }
        contentView.setClickable(false);
        this.addView(contentView, contentViewLayoutParams);
    }

    public void setContentView(View contentView) {
        addContentView(contentView, null);
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundResource(Drawable background) {
        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(background);
        } else {
            this.setBackgroundDrawable(background);
        }
    }

    public static class Builder {
        private Context context;
        private FrameLayout.LayoutParams layoutParams;
        private Drawable background;
        private View contentView;
        private FrameLayout.LayoutParams contentLayoutParams;

        public Builder(Context context) {
            this.context = context;
            // Default item params: wrap content, pinned top-left.
            this.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.LEFT
            ));
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        /**
         * Params may be null, in which case the content gets the centered default from
         * addContentView.
         */
        public Builder setContentView(View contentView, FrameLayout.LayoutParams contentLayoutParams) {
            this.contentView = contentView;
            this.contentLayoutParams = contentLayoutParams;
            return this;
        }

        /**
         * setBackground must be called first. newDrawable gives each built item its own drawable
         * instance sharing the same constant state.
         */
        public DefaultMenuItemView build() {
            return new DefaultMenuItemView(
                    context,
                    layoutParams,
                    background.getConstantState().newDrawable(),
                    contentView,
                    contentLayoutParams
            );
        }
    }

}
