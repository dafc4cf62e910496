/*
 * Drives the screen-capture permission flow end to end under Robolectric. A request starts the
 * prompt activity, the test feeds the system dialog's answer back into that activity, and then it
 * checks the callback passed to the request. The shadow manager turns an accepted answer into a
 * real MediaProjection object, so the permission manager can hold a grant. The permission manager
 * keeps its grant and its registration in static fields, and the broadcast and service singletons
 * outlive a test. setUp therefore clears all of them before each test.
 */
package com.zensavan.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.tencent.mmkv.MMKV;
import com.zensavan.config.DurecConfig;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordPermissionTest.ShadowProjectionManager.class)
public class ScreenRecordPermissionTest {

    /** The projection device: Robolectric has no shadow for it, so the grant yields a local one. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /**
         * Follows the platform contract: a result other than RESULT_OK, or missing data, gives no
         * projection. Otherwise a projection is built by reflection around the application context
         * and a do-nothing IMediaProjection binder. So any non-null Intent sent with RESULT_OK
         * counts as a grant.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, new IMediaProjection.Default()));
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        // A grant is kept for the whole process; forget the one an earlier test left behind.
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "resultCode", Activity.RESULT_CANCELED);
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "resultData", null);
        com.zensavan.permission.ScreenRecordPermissionManager.release();
        // Process-wide singletons keep the application of an earlier test; start them afresh.
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // Reset together with the broadcast manager above, so nothing registered against the old
        // broadcast instance is taken to still be in place.
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "registered", false);
        ReflectionHelpers.setStaticField(com.zensavan.RecordService.class, "instance", null);
        ThreadHelper.init();
        ScreenRecordPermissionManager.release();
    }

    /**
     * Issues a request whose callback appends to results and checks that the request launched the
     * prompt activity. It then builds that activity from the very intent it was started with.
     * Running it through setup means the prompt's own request for the system dialog has already
     * been made when this returns.
     */
    private ActivityController<DuRecordPermissionPromptActivity> promptFromRequest(List<ScreenRecordPermissionManager.ProjectionHolder> results) {
        ScreenRecordPermissionManager.requestPermission(app, results::add);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        return Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup();
    }

    @Test
    public void cancelledThenGrantedCapture() {
        // Not the first run: the guide dialog is skipped and the system prompt is asked at once.
        DurecConfig.getInstance(app).clearFirstRunPrompt();
        List<ScreenRecordPermissionManager.ProjectionHolder> results = new ArrayList<>();
        ActivityController<DuRecordPermissionPromptActivity> controller = promptFromRequest(results);
        ShadowActivity shadow = shadowOf(controller.get());
        // Denying the system dialog must still call back exactly once, with a null projection. The
        // main looper is idled first so that any work posted by the result handling runs before
        // the count is read.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        assertEquals(null, results.get(0).projection);

        results.clear();
        controller = promptFromRequest(results);
        shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull(request);
        // Any non-null data together with RESULT_OK is enough for the shadow manager to build a
        // projection.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();

        // The grant both reaches the callback and is kept by the manager, and the prompt activity
        // closes itself.
        assertEquals(1, results.size());
        assertNotNull(results.get(0).projection);
        assertTrue(ScreenRecordPermissionManager.hasProjection());
        assertTrue(controller.get().isFinishing());

        // A held grant answers at once, without another prompt.
        results.clear();
        // Cleared so that the null check below sees only activities started by this third request.
        shadowOf(app).clearNextStartedActivities();
        ScreenRecordPermissionManager.requestPermission(app, results::add);
        // The callback has already run before requestPermission returns, with no looper idling in
        // between.
        assertEquals(1, results.size());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
