/*
 * Robolectric tests of the shortcut library: pinning, updating and checking a pinned shortcut
 * through ShortcutHelper on a shadow ShortcutManager, the validation in ShortcutSpec, and the
 * codes the permission checkers return. The spec helper gives every shortcut the same id,
 * game_1001, so an update replaces the pinned one.
 */
package com.cmcm.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;

import com.cmcm.shortcut.core.ShortcutHelper;
import com.cmcm.shortcut.core.ShortcutIntentFactory;
import com.cmcm.shortcut.core.ShortcutSpec;
import com.cmcm.shortcut.permission.DefaultGrantedChecker;
import com.cmcm.shortcut.permission.EmuiPermissionChecker;
import com.cmcm.shortcut.permission.UnknownPermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * All specs share the id game_1001 and differ only in label, with a solid color as icon.
     */
    private ShortcutSpec spec(String label) {
        return new ShortcutSpec.Builder(app, "game_1001")
                .setShortLabel(label)
                .setIcon(new ColorDrawable(0xFF2196F3))
                .setIntent(new Intent(app, Application.class))
                .build();
    }

    @Test
    public void pinUpdateAndCheckAShortcut() {
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // The shadow reports pinning as supported, so requestPin goes ahead and records the
        // shortcut.
        shadowOf(manager).setIsRequestPinShortcutSupported(true);
        IntentSender sender = ShortcutIntentFactory.createCallbackIntent(app, "pinned", Application.class, null);
        assertTrue(ShortcutHelper.requestPin(app, spec("Sky Jump").toShortcutInfoCompat(), sender));
        assertEquals(1, manager.getPinnedShortcuts().size());

        // Same id, new label: the pinned shortcut is updated in place and stays the only entry.
        assertTrue(ShortcutHelper.updateShortcut(app, spec("Sky Jump 2").toShortcutInfoCompat()));
        assertEquals("Sky Jump 2", manager.getPinnedShortcuts().get(0).getShortLabel().toString());

        // Slot 0 records onPinned and slot 1 onNotPinned, so the test can check that exactly one
        // fired, and before the call returned.
        final boolean[] pinned = new boolean[2];
        ShortcutHelper.checkPinnedState(app, "game_1001", "x", new ShortcutHelper.PinCallback() {
            @Override
            public void onPinned() {
                pinned[0] = true;
            }

            @Override
            public void onNotPinned() {
                pinned[1] = true;
            }
        });
        assertTrue(pinned[0]);
        assertFalse(pinned[1]);
    }

    @Test
    public void specWithoutIconOrLabelIsRefused() {
        try {
            new ShortcutSpec.Builder(app, "a").setIntent(new Intent()).build();
            throw new AssertionError("built without label");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // The label is checked in build but the icon only in toShortcutInfoCompat, so this spec
        // builds and then fails on conversion.
        ShortcutSpec noIcon = new ShortcutSpec.Builder(app, "b").setShortLabel("b").setIntent(new Intent()).build();
        try {
            noIcon.toShortcutInfoCompat();
            throw new AssertionError("built without icon");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void permissionCheckersAnswer() {
        assertEquals(0, new DefaultGrantedChecker().checkPermission(app));
        assertEquals(2, new UnknownPermissionChecker().checkPermission(app));
        assertEquals(-1, new EmuiPermissionChecker().checkPermission(app));
        // The Emui checker answers -1 until INSTALL_SHORTCUT is granted, then the 0 that the
        // default checker gives.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        assertEquals(0, new EmuiPermissionChecker().checkPermission(app));
    }
}
