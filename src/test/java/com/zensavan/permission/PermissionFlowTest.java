/*
 * Drives the recorder's permission requests from the settings page under Robolectric: storage
 * denied then granted through the app's details page, the notification settings, the overlay
 * permission, and a popup window that the WindowManager refuses once. Activities that the code
 * starts are not launched by Robolectric, so each test rebuilds the started intent into an
 * activity and feeds it the results the system would return. Every wait polls the main looper in
 * 50 ms steps for up to 10 s of wall time. setUp gives each test an initialised MMKV and context
 * holder and a granted overlay permission by default.
 */
package com.zensavan.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.permission.window.WindowPermissionActivity;
import com.zensavan.andpermission.PermissionActivity;
import com.zensavan.setting.RecoderSettingsFragmentTest;
import com.zensavan.util.AppContextHolder;
import com.zensavan.view.LpPopupDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        // Overlay permission is granted by default; only the overlay test takes it away.
        ShadowSettings.setCanDrawOverlays(true);
        // The double-tap filter keeps the last tap of an earlier test, on a clock that starts afresh.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
    }

    /**
     * Drains every queued started intent on each pass and discards those for other classes. It
     * throws an AssertionError after 10 s without a match.
     */
    private Intent waitForStarted(String className) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not started: " + className);
    }

    /**
     * Skips the dialog passed in, so one already showing before the action is not mistaken for the
     * new one.
     */
    private static Dialog waitForDialog(Dialog previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != previous && d.isShowing()) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void deniedStorageShowsItsRationaleThenTheSettingsTripGrantsIt() throws Exception {
        // Collects the "type" extra of each storage-granted broadcast sent through
        // LocalBroadcastManager.
        List<String> granted = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                granted.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter("action_storage_permission_granted"));
        RecoderSettingsFragmentTest.HostActivity host =
                Robolectric.buildActivity(RecoderSettingsFragmentTest.HostActivity.class).setup().get();
        RecyclerView list = laidOutSettingsList(host);
        // The newest dialog before the tap, so waitForDialog can tell the rationale apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        rowWithTitle(list, host.getString(R.string.durec_setting_video_location)).performClick();

        // The system prompt, answered with a denial.
        PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class,
                waitForStarted(PermissionActivity.class.getName())).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 with both storage permissions denied, as the system prompt would answer.
        prompt.onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The rationale on the settings screen; turning it on goes to the app's settings page,
        // as the system will not ask again.
        Dialog rationale = waitForDialog(before);
        assertEquals(host.getString(R.string.durec_access_storage_permission_message),
                ((TextView) rationale.findViewById(R.id.emoji_message)).getText().toString());
        // The positive button starts a second PermissionActivity, which sends the user to the
        // settings page.
        rationale.findViewById(R.id.pos_btn).performClick();
        PermissionActivity trip = Robolectric.buildActivity(PermissionActivity.class,
                waitForStarted(PermissionActivity.class.getName())).setup().get();
        ShadowActivity.IntentForResult details = shadowOf(trip).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());

        // The user allows storage there and comes back.
        shadowOf(app).grantPermissions(storage);
        // The settings page comes back with RESULT_CANCELED, so the flow must read the permissions
        // granted just above, not the result code.
        shadowOf(trip).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        long end = System.currentTimeMillis() + 10000;
        // Polls until the broadcast arrives or 10 s of wall time pass; granted.get(0) below then
        // fails on an empty list.
        while (granted.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The broadcast names the row that asked for storage.
        assertEquals("setting_video_location", granted.get(0));
        assertTrue(trip.isFinishing());
    }

    /** The settings page's list, laid out tall enough to hold every row. */
    private static RecyclerView laidOutSettingsList(Activity host) {
        // The list gets no child views until it is measured and laid out. EXACTLY fixes its size
        // at 1080 by 4000 whatever its content.
        RecyclerView list = host.findViewById(R.id.recycleview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Throws rather than returning null, so a missing row fails with its title.
     */
    private static View rowWithTitle(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.setting_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Matches a card when any TextView anywhere inside it shows the text, not only its title view.
     */
    private static View cardWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + text);
    }

    /**
     * Depth-first; contentEquals compares a plain String with the view's CharSequence, which may
     * be styled.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void notificationSettingsAnsweringAtOnceStillCloseTheRequestScreen() throws Exception {
        // With notifications off, the settings page shows the notification card.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        RecoderSettingsFragmentTest.HostActivity host =
                Robolectric.buildActivity(RecoderSettingsFragmentTest.HostActivity.class).setup().get();
        // Lets the page's delayed permission check run, so the card is in the list.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        RecyclerView list = laidOutSettingsList(host);
        // The title is formatted with the app name, as the card builds it.
        String title = host.getString(R.string.durec_setting_card_notify_permission_title, host.getString(R.string.app_name));
        cardWithText(list, title).performClick();

        RequestNotificationPermissionActivity request = Robolectric.buildActivity(RequestNotificationPermissionActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity.IntentForResult settings = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        // The settings screen comes straight back, as it does where the system shows none.
        shadowOf(request).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The screen finishes even though the settings returned at once with nothing changed.
        assertTrue(request.isFinishing());
    }

    @Test
    public void permissionPopupTheWindowManagerRefusedIsAddedByTheNextShow() {
        WindowManager real = app.getSystemService(WindowManager.class);
        // A one-element array so the proxy's lambda can change it: it is true only until the first
        // addView.
        boolean[] refuse = {true};
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    // Only the first addView throws BadTokenException; every later call, and every
                    // other method, goes to the real WindowManager by reflection.
                    if (refuse[0] && method.getName().equals("addView")) {
                        refuse[0] = false;
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    return method.invoke(real, args);
                });
        // Context.getSystemService(Class) resolves the service name and calls
        // getSystemService(String), so both kinds of lookup reach the refusing proxy.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };

        LpPopupDialog popup = new LpPopupDialog.Builder(context).show();
        // The first show failed to add the popup, so it has no parent.
        assertNull(popup.getParent());
        // The second show has to retry the add that was refused, which now succeeds.
        popup.show();
        assertNotNull(popup.getParent());
        popup.dismiss();
        // Dismissing detaches it again.
        assertNull(popup.getParent());
    }

    @Test
    public void overlayGrantedOnItsSettingsPageShowsTheFloatingButton() throws Exception {
        // Taken away so the settings page shows the overlay card.
        ShadowSettings.setCanDrawOverlays(false);
        RecoderSettingsFragmentTest.HostActivity host =
                Robolectric.buildActivity(RecoderSettingsFragmentTest.HostActivity.class).setup().get();
        // The page checks its permission rows half a second after it shows.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        RecyclerView list = laidOutSettingsList(host);
        String title = host.getString(R.string.durec_setting_card_window_permission_title);
        cardWithText(list, title).performClick();

        WindowPermissionActivity request = Robolectric.buildActivity(WindowPermissionActivity.class,
                waitForStarted(WindowPermissionActivity.class.getName())).setup().get();
        ShadowActivity.IntentForResult overlaySettings = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.intent.getAction());
        // Granted before the result comes back, as if the user allowed it on the settings page.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(request).receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null);
        // One second of looper time lets the screen finish and the floating button appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        try {
            assertTrue(request.isFinishing());
            boolean shown = false;
            WindowManager wm = app.getSystemService(WindowManager.class);
            // The floating button is its own window, found among the WindowManager's root views,
            // and counts only if it is shown.
            for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                View button = root.findViewById(R.id.durec_float_center_layout_full);
                shown |= button != null && button.isShown();
            }
            assertTrue(shown);
        } finally {
            // Runs even when an assertion fails, so the recorder started here is stopped before
            // the next test.
            RecorderLauncher.stopApp(app, "all");
        }
    }
}
