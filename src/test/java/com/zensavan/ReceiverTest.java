/*
 * Sends intents straight to the recorder's Receiver and checks what it does. Notification buttons
 * start the host's MainActivity on a chosen tab or close notification 201. Unlocking restores that
 * notification, and a media eject is passed on as a local broadcast. A notification click starts
 * the activity class named in its extras. Each test stops and relaunches the modules in setUp, so
 * notification 201 exists, and stops them again in tearDown.
 */
package com.zensavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mmkv.MMKV;
import com.zensavan.setting.RecoderSettingsActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private Application app;
    /**
     * Used to see whether the recording notification 201 is posted or cancelled.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        ShadowSettings.setCanDrawOverlays(true);
        nm = app.getSystemService(NotificationManager.class);
        // Module singletons outlive a test; stopping first rebinds them to this test's app.
        RecorderLauncher.stopApp(app, "all");
        RecorderLauncher.launchApp(app, false);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Stops the modules launched in setUp.
        RecorderLauncher.stopApp(app, "all");
    }

    /**
     * Calls onReceive directly on a new Receiver, then idles the main looper so anything it posted
     * has run.
     */
    private void receive(String action) {
        new Receiver().onReceive(app, new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationButtonsOpenHomeTabsAndCloseTheNotification() {
        assertNotNull(shadowOf(nm).getNotification(201));

        receive("com.pelvalix.recorder.notification.ENTER_HOME");
        // ENTER_HOME is expected to open com.quick.gamebox.MainActivity on the localVideos tab.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quick.gamebox.MainActivity", home.getComponent().getClassName());
        assertEquals("localVideos", home.getStringExtra("key_tab"));

        // Clears the queue of started activities so the next read sees only the toolbox intent.
        shadowOf(app).clearNextStartedActivities();
        receive("com.pelvalix.recorder.notification.OPEN_TOOLBOX");
        // OPEN_TOOLBOX is expected to open the settings tab.
        assertEquals("settings", shadowOf(app).getNextStartedActivity().getStringExtra("key_tab"));

        receive("com.pelvalix.recorder.notification.CLOSE_NOTIFICATION");
        assertNull(shadowOf(nm).getNotification(201));
    }

    @Test
    public void userPresentMediaMountAndNotificationClickAreRouted() {
        // Unlocking puts back the recording notification the system dropped while it is shown.
        nm.cancel(201);
        receive(Intent.ACTION_USER_PRESENT);
        assertNotNull(shadowOf(nm).getNotification(201));

        final List<String> local = new ArrayList<>();
        // Counts local broadcasts of MEDIA_MOUNT_STATE_CHANGED; a single eject must produce
        // exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, new IntentFilter("com.pelvalix.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        receive(Intent.ACTION_MEDIA_EJECT);
        assertEquals(1, local.size());

        shadowOf(app).clearNextStartedActivities();
        Intent click = new Intent("com.pelvalix.recorder.NOTIFICATION_CLICK");
        // The target is passed as a Class extra, with the launch flags beside it.
        click.putExtra("target_class", RecoderSettingsActivity.class);
        click.putExtra("activity_flag", Intent.FLAG_ACTIVITY_NEW_TASK);
        // Called without idling the looper, because the activity start is expected straight away.
        new Receiver().onReceive(app, click);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RecoderSettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
