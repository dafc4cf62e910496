/*
 * Checks the recorder's keep-alive parts under Robolectric. Showing the recording notification
 * must put DaemonService in the foreground with notification 201 until stopDaemon ends it.
 * Launching the modules must start JobService, which schedules an hourly job. Each test
 * initialises MMKV, the app context holder and ThreadHelper, then stops every module so none is
 * still running from an earlier test.
 */
package com.zensavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import com.tencent.mmkv.MMKV;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        RecorderLauncher.stopApp(app, "all");
    }

    @Test
    public void recordingNotificationKeepsTheDaemonInForegroundUntilStopped() {
        DaemonService service = Robolectric.buildService(DaemonService.class).create().get();
        // Robolectric connects no real service on bind; registering this instance's binder makes a
        // bind to DaemonService reach the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DaemonService.class), service.onBind(new Intent(app, DaemonService.class)));

        // Showing the recording notification binds the daemon, which takes the same notification.
        RecorderLauncher.launchNotification(app);
        ShadowLooper.idleMainLooper();

        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        // 201 is the same notification id that the launcher tests read from NotificationManager.
        assertEquals(201, shadow.getLastForegroundNotificationId());

        // stopDaemon must both leave the foreground and stop the service itself.
        DaemonService.stopDaemon(app);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void launchingTheModulesStartsTheJobServiceWhichSchedulesTheHourlyWakeUp() {
        RecorderLauncher.launchApp(app, false);
        ShadowLooper.idleMainLooper();
        Intent started;
        // Takes started-service intents until the JobService one is found or none is left,
        // skipping any other module service started before it.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !JobService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);

        // Starts the service from that intent, with flags 0 and start id 1, so its start command
        // schedules job 1.
        Robolectric.buildService(JobService.class, started).create().startCommand(0, 1);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertNotNull(job);
        // 60 * 60 * 1000 ms is one hour.
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobService.class.getName(), job.getService().getClassName());
        // Stops the modules again so the launched parts do not outlive the test.
        RecorderLauncher.stopApp(app, "all");
    }
}
