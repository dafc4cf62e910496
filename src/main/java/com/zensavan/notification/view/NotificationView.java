/*
 * Builds the content of a heads-up window from a Builder: a white card with title and content
 * text, an optional icon, play icon and corner mark, a small button, and a row of image buttons
 * with one per Action. The constructor rejects a missing or empty action list, takes the window id
 * from the builder and inflates the view at once, so the Builder must be filled before build. show
 * can switch the window to an application-level, non-focusable type before handing off to
 * HeadsUpWindow.
 */
package com.zensavan.notification.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.HeadsUpWindow;

/**
 * 录屏悬浮窗组件, 负责管理各个按钮
 *
 */


public class NotificationView extends HeadsUpWindow {

    /**
     * Fields are public and the setters return the builder for chaining; floating has no setter
     * and can only be set on the field. Unset resource ids stay 0, and unset booleans hide the
     * play icon and corner mark.
     */
    public static class Builder {
        public int notificationId;
        public Bitmap largeIcon;
        public int titleRes;
        public int contentRes;
        public int buttonTextRes;
        public boolean showPlayIcon;
        public boolean showCornerMark;
        public View.OnClickListener clickListener;
        public Action[] actions;
        public boolean floating;

        public Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setContentRes(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public Builder setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder setButtonTextRes(int buttonTextRes) {
            this.buttonTextRes = buttonTextRes;
            return this;
        }

        public Builder setShowPlayIcon(boolean showPlayIcon) {
            this.showPlayIcon = showPlayIcon;
            return this;
        }

        public Builder setShowCornerMark(boolean showCornerMark) {
            this.showCornerMark = showCornerMark;
            return this;
        }

        public Builder setActions(Action[] actions) {
            this.actions = actions;
            return this;
        }

        public NotificationView build(Context context) {
            return new NotificationView(this, context);
        }
    }

    private Builder config;

    public NotificationView(Builder config, Context context) {
        super(context);

        // These checks run before the layout is inflated, so an invalid builder throws
        // IllegalArgumentException without building views.
        if (config.actions == null) {
            throw new IllegalArgumentException("you must set actions!");
        }

        if (config.actions.length < 1) {
            throw new IllegalArgumentException("you must set one action at least!");
        }

        this.config = config;
        windowId = this.config.notificationId;
        setContentView(registerWithManager());
    }

    @Override
    public void show() {
        // Floating windows take the application window type: FLAG_NOT_FOCUSABLE leaves key input
        // with the window below, and FLAG_NOT_TOUCH_MODAL lets touches outside the window pass
        // through. Non-floating windows keep the parameters HeadsUpWindow set.
        if (config.floating) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        super.show();
    }

    private View registerWithManager() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.durec_recorder_noti_layout, null);
        view.setBackgroundColor(Color.WHITE);
        // The whole card and the small button share this click listener.
        view.setOnClickListener(config.clickListener);
        bindViews(view);
        addActions(view, config.actions);
        return view;
    }

    private void bindViews(View root) {
        // Without a large icon, or when rounding returns null, the icon view keeps whatever the
        // layout defines.
        if (config.largeIcon != null) {
            Resources resources = context.getResources();
            // The icon is scaled to a square of durec_cn_icon_size on each side, with the
            // configured corner radius.
            final Bitmap icon = BitmapUtils.createRoundedBitmap(config.largeIcon,
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
            if (icon != null) {
                ImageView iconView = root.findViewById(R.id.durec_cn_icon);
                iconView.setImageBitmap(icon);
            }
        }

        {
            TextView title = root.findViewById(R.id.durec_cn_title);
            // Alpha 222 of 255 makes the title about 87% black; the content below uses 138, about
            // 54%.
            title.setTextColor(Color.argb(222, 0, 0, 0));
            title.setText(config.titleRes);

            TextView content = root.findViewById(R.id.durec_cn_content);
            content.setTextColor(Color.argb(138, 0, 0, 0));
            content.setText(config.contentRes);

            int statusBarHeight = DeviceInfo.getStatusBarHeight(context);
            View normalLayout = root.findViewById(R.id.durec_cn_normal_layout);
            // The status bar height is split between top and bottom padding, and integer division
            // can drop a pixel: 25 gives 12 and 12.
            normalLayout.setPadding(0, statusBarHeight/2, 0, statusBarHeight/2);
        }

        {
            TextView button = root.findViewById(R.id.durec_cn_small_button);
            button.setText(config.buttonTextRes);
            button.setOnClickListener(config.clickListener);
        }

        {
            int playVisibility = config.showPlayIcon ? View.VISIBLE : View.GONE;
            root.findViewById(R.id.durec_cn_play).setVisibility(playVisibility);
        }

        {
            int cornerMarkVisibility = config.showCornerMark ? View.VISIBLE : View.GONE;
            root.findViewById(R.id.durec_cn_corner_mark).setVisibility(cornerMarkVisibility);
        }
    }

    private void addActions(View parent, Action[] actions) {
        if (actions == null) {
            return;
        }
        // Icons and listeners are copied into two arrays indexed the same way as actions.
        int[] actionsStringResIds = new int[actions.length];
        View.OnClickListener[] onClickListeners = new View.OnClickListener[actions.length];
        for (int index = 0; index < actions.length; index++) {
            actionsStringResIds[index] = actions[index].iconRes;
            onClickListeners[index] = actions[index].listener;
        }
        if (actionsStringResIds.length != onClickListeners.length) {
            throw new IllegalArgumentException("The length of action string " +
                    "resource array isn't equal to the lenght of listeners array");
        }
        LinearLayout btnContainer = parent.findViewById(R.id.buttons);
        // Width 0 with weight 1 makes the buttons split the row equally, so four actions take a
        // quarter each; one params object is shared because every button uses the same values.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        for (int index = 0; index < actions.length; index++) {
            // Inflating with a null parent drops the layout params from the XML, so they are set
            // explicitly below.
            ImageView btn = (ImageView) LayoutInflater.from(context).inflate(R.layout.durec_noti_action_btn_layout, null);
            btn.setImageResource(actionsStringResIds[index]);
            btn.setLayoutParams(lp);
            btn.setOnClickListener(onClickListeners[index]);
            btnContainer.addView(btn);
        }
    }

    /**
     * One button in the row: iconRes is a drawable resource, and listener runs when the button is
     * clicked.
     */
    public static class Action {
        public int iconRes;
        public View.OnClickListener listener;
    }
}
