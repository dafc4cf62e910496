/*
 * Builds the screenshot notification: a NotificationInfo whose normal and expanded custom views
 * come from an anonymous NotificationTemplate, with three icon buttons and a click broadcast to
 * Receiver. createScreenshotNotification fills a ScreenshotTemplateBuilder with a fixed id, tag,
 * strings and actions; the builder's build() turns those fields into NotificationContent, creates
 * both RemoteViews and passes them with the click intent to NotificationInfoBuilder. The result is
 * not posted here, and build() may return null or throw as NotificationInfoBuilder.build() does.
 */
package com.zensavan.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.zensavan.R;
import com.zensavan.Receiver;
import com.zensavan.notification2.NotificationTemplate.ActionButton;

/**
 * 构造截图通知
 */
public class ScreenshotNotifications {
    /**
     * 创建截图通知
     */
    public static NotificationInfo createScreenshotNotification(Context context, Bitmap image, String actionUrl) {
        // One Bundle holding the file path under file_path is shared by all three buttons and the
        // click intent, and each stores it under an extra keyed by its own action string.
        Bundle extras = new Bundle();
        extras.putString("file_path", actionUrl);
        ActionButton iconButton1 = new ActionButton();
        iconButton1.iconRes = R.drawable.durec_noti_share_icon_selector;
        iconButton1.action = "com.duapps.screen.screenshot.notification.SHARE_SCREENSHOT";
        iconButton1.extras = extras;
        ActionButton iconButton2 = new ActionButton();
        iconButton2.iconRes = R.drawable.durec_noti_edit_icon_selector;
        iconButton2.action = "com.duapps.screen.screenshot.notification.EDIT_SCREENSHOT";
        iconButton2.extras = extras;
        ActionButton iconButton3 = new ActionButton();
        iconButton3.iconRes = R.drawable.durec_noti_delete_icon_selector;
        iconButton3.action = "com.duapps.screen.screenshot.notification.DELETE_SCREENSHOT";
        iconButton3.extras = extras;
        // The id 203 also becomes the click request code and the channel
        // "com.pelvalix.recorder.media.203". The screenshot is used both as the rounded icon and as
        // the large image.
        return new ScreenshotTemplateBuilder(context)
                .setId(203)
                .setTag("203_")
                .setIcon(image)
                .setImage(image)
                .setTitleRes(R.string.durec_recorder_screenshot_noti_title)
                .setContentRes(R.string.durec_recorder_screenshot_noti_sub_title)
                .setButtonTextRes(R.string.durec_common_check)
                .setAction("com.duapps.screen.screenshot.notification.WATCH_SCREENSHOT")
                .setExtras(extras)
                .setPlayVisible(false)
                .setCornerMarkVisible(true)
                .setActions(new ActionButton[]{iconButton1, iconButton2, iconButton3})
                .build();
    }

    /**
     * Collects plain values through chained setters; unset fields stay 0, null or false, but the
     * three string resource ids must be set because build() resolves them unconditionally.
     */
    public static class ScreenshotTemplateBuilder {
        private Context context;
        private int id;
        private String tag;

        private Bitmap icon;
        private Bitmap image;

        private int titleRes;
        private int contentRes;
        private int buttonTextRes;
        private String action;
        private Bundle extras;

        private boolean playVisible;//播放图标是否显示
        private boolean cornerMarkVisible;//图标的角标是否显示

        private ActionButton[] actions;

        public ScreenshotTemplateBuilder(Context context) {
            this.context = context;
        }

        public ScreenshotTemplateBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public ScreenshotTemplateBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * 图标
         */
        public ScreenshotTemplateBuilder setIcon(Bitmap bitmap) {
            this.icon = bitmap;
            return this;
        }

        public ScreenshotTemplateBuilder setImage(Bitmap image) {
            this.image = image;
            return this;
        }

        public ScreenshotTemplateBuilder setTitleRes(int res) {
            this.titleRes = res;
            return this;
        }

        public ScreenshotTemplateBuilder setContentRes(int res) {
            this.contentRes = res;
            return this;
        }

        public ScreenshotTemplateBuilder setButtonTextRes(int res) {
            this.buttonTextRes = res;
            return this;
        }

        public ScreenshotTemplateBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public ScreenshotTemplateBuilder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ScreenshotTemplateBuilder setPlayVisible(boolean playVisible) {
            this.playVisible = playVisible;
            return this;
        }

        public ScreenshotTemplateBuilder setCornerMarkVisible(boolean cornerMarkVisible) {
            this.cornerMarkVisible = cornerMarkVisible;
            return this;
        }

        public ScreenshotTemplateBuilder setActions(ActionButton[] actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Creates the template with null data, since the anonymous class reads this builder's
         * fields directly, then hands the click intent and both views to NotificationInfoBuilder.
         */
        public NotificationInfo build() {
            final Resources resources = context.getResources();
            // Raw type with null data; the Object parameter of buildContent is ignored.
            NotificationTemplate template = new NotificationTemplate(this.context, null) {
                @Override
                public Intent createClickIntent() {
                    // Same shape as the button intents: Receiver target, restricted to this
                    // package, and the extras Bundle stored under the action key.
                    Intent intent = new Intent(context, Receiver.class);
                    intent.setAction(action);
                    intent.putExtra(action, extras);
                    intent.setPackage(context.getPackageName());
                    return intent;
                }

                @Override
                public NotificationContent buildContent(Context context, Object o) {
                    NotificationContent content = new NotificationContent();
                    content.icon = icon;
                    // Two lines of content text in both layouts, against the default of one.
                    content.maxLines = 2;
                    // Strings are resolved from the resource ids each time buildContent runs,
                    // which is twice per build().
                    content.title = new SpannableStringBuilder(resources.getString(titleRes));
                    content.content = new SpannableStringBuilder(resources.getString(contentRes));
                    content.smallButtonText = resources.getString(buttonTextRes);
                    content.showPlay = playVisible;
                    content.cornerMark = cornerMarkVisible;
                    content.image = image;
                    content.actions = actions;
                    return content;
                }
            };


            NotificationInfo.NotificationInfoBuilder builder = new NotificationInfo.NotificationInfoBuilder(context, this.id, this.tag);
            // The click request code equals the id, 203 for the screenshot, and
            // FLAG_UPDATE_CURRENT puts the newest extras, such as a newer file path, into a
            // matching existing PendingIntent.
            builder.setTicker(resources.getString(this.titleRes)).setClickIntent(template.createClickIntent()).setContentView(template.createNotification()).setBigContentView(template.createLargeNotification()).
                    setRequestCode(this.id).setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            // Returns null when no icon loads and throws IllegalArgumentException for an empty tag
            // or an id of -1; without setId the id is 0.
            return builder.build();
        }
    }


}
