/*
 * Describes one launcher shortcut: Builder fills a package-private ShortcutSpec, build checks it,
 * and toShortcutInfoCompat turns it into the androidx ShortcutInfoCompat used by the platform
 * calls. The icon comes from a Drawable or Bitmap and is converted to an IconCompat lazily, then
 * kept in the icon field. clone gives a shallow copy that shares intent, context and icon.
 */
package com.cmcm.shortcut.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.cmcm.shortcut.util.BitmapUtils;

public class ShortcutSpec implements Cloneable {

    /**
     * Each Builder writes straight into one spec and build returns that same object, so setter
     * calls after build still change it.
     */
    public static class Builder {
        private final ShortcutSpec shortcut;

        public Builder(Context context, String id) {
            shortcut = new ShortcutSpec();
            shortcut.context = context;
            shortcut.id = id;
        }

        public Builder setEnabled(boolean enabled) {
            shortcut.enabled = enabled;
            return this;
        }

        /**
         * Clearing bitmap leaves the drawable as the only icon source; toShortcutInfoCompat
         * prefers drawable anyway when both are set.
         */
        public Builder setIcon(Drawable icon) {
            shortcut.bitmap = null;
            shortcut.drawable = icon;
            return this;
        }

        public Builder setShortLabel(CharSequence shortLabel) {
            shortcut.shortLabel = shortLabel;
            return this;
        }

        public Builder setLongLabel(CharSequence longLabel) {
            shortcut.longLabel = longLabel;
            return this;
        }

        /**
         * The passed Intent itself is changed: with no action it gets ACTION_VIEW. A null intent
         * throws NullPointerException here.
         */
        public Builder setIntent(Intent intent) {
            if (TextUtils.isEmpty(intent.getAction())) {
                // 未设置 action 时默认使用 ACTION_VIEW
                intent.setAction(Intent.ACTION_VIEW);
            }
            shortcut.intent = intent;
            return this;
        }

        /**
         * Only the short label and intent are required here; a missing icon is caught later, in
         * toShortcutInfoCompat.
         */
        public ShortcutSpec build() {
            if (TextUtils.isEmpty(shortcut.shortLabel)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }

            if (shortcut.intent == null) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }

            return shortcut;
        }
    }

    private boolean enabled = true;
    String id;
    IconCompat icon;
    CharSequence shortLabel;
    CharSequence longLabel;
    CharSequence disabledMessage;
    Intent intent;
    Context context;
    private Bitmap bitmap;
    private Drawable drawable;

    private boolean cacheable = true;

    ShortcutSpec() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }

    public CharSequence getShortLabel() {
        return shortLabel;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience to {@link ShortcutInfoCompat.Builder}.
     *
     * @return instance of shortcut, ready to display.
     */
    public ShortcutInfoCompat toShortcutInfoCompat() {
        // Conversion runs only while icon is null, so later calls reuse the cached IconCompat
        // instead of redrawing the drawable.
        if (icon == null) {
            Bitmap bim = bitmap;
            // make sure that we have one.
            if (drawable != null) {
                bim = BitmapUtils.drawableToBitmap(drawable);
            }
            // With neither drawable nor bitmap there is nothing to draw, so the call fails before
            // any builder is made.
            if (bim == null) {
                throw new IllegalArgumentException("Shortcut should have a icon");
            }
            icon = IconCompat.createWithBitmap(bim);
        }
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id);
        builder.setDisabledMessage(disabledMessage)
                .setIntent(intent)
                .setLongLabel(longLabel)
                .setShortLabel(shortLabel)
                .setIcon(icon);
        return builder.build();
    }

}
