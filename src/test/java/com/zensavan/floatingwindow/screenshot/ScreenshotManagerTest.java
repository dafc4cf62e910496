/*
 * Follows a screenshot from the permission prompt to the saved file. Shadows replace three
 * classes: the projection manager, with the one from RecordServiceTest; MediaProjection, so
 * creating a virtual display posts one frame into the given surface at once; and ImageReader, so
 * the latest image comes back as a zero-filled RGBA buffer with a single plane. The first test
 * takes a screenshot with no stored capture grant, answers the prompt activity's request with
 * RESULT_OK, and polls until a notification with id 203 is active and one .jpg file sits in the
 * record-master screenshot folder. The second test calls the private saveToFile twice with the
 * same bitmap and expects two distinct files.
 */
package com.zensavan.floatingwindow.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.view.Surface;

import com.tencent.mmkv.MMKV;
import com.zensavan.RecordServiceTest;
import com.zensavan.config.DurecConfig;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.permission.DuRecordPermissionPromptActivity;
import com.zensavan.permission.ScreenRecordPermissionManager;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordServiceTest.ShadowProjectionManager.class, ScreenshotManagerTest.MirroringProjection.class,
        ScreenshotManagerTest.ScreenImageReader.class})
public class ScreenshotManagerTest {

    /** The device mirrors the screen into the display's surface: one frame is posted at once. */
    @Implements(MediaProjection.class)
    public static class MirroringProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Locking the surface and posting the empty canvas is what hands the reader a frame.
            // The caller then receives null in place of a VirtualDisplay.
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            return null;
        }
    }

    /** The frame the display produced, as RGBA pixels (Robolectric's image has no planes). */
    @Implements(ImageReader.class)
    public static class ScreenImageReader extends ShadowImageReader {
        /**
         * The ImageReader this shadow belongs to, whose width, height and format are the values
         * the code under test created it with.
         */
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            final int width = reader.getWidth();
            final int height = reader.getHeight();
            // Four bytes per pixel. A 1080 by 1920 reader gets 1080 * 1920 * 4 = 8,294,400 bytes,
            // all zero because nothing writes to them.
            final ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            return new Image() {
                public int getFormat() {
                    return reader.getImageFormat();
                }

                public int getWidth() {
                    return width;
                }

                public int getHeight() {
                    return height;
                }

                public long getTimestamp() {
                    return 0;
                }

                public int getTransform() {
                    return 0;
                }

                public int getScalingMode() {
                    return 0;
                }

                // Exactly one plane, with a row stride of width * 4 and a pixel stride of 4, so
                // rows carry no padding. The pixel at column c and row r starts at byte r * width
                // * 4 + c * 4.
                public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        public int getRowStride() {
                            return width * 4;
                        }

                        public int getPixelStride() {
                            return 4;
                        }

                        public ByteBuffer getBuffer() {
                            return pixels;
                        }
                    }};
                }

                public void close() {
                }
            };
        }
    }

    private Application app;

    // Clears the static state the permission manager keeps across tests: its stored result code
    // and data, its registered flag, and the LocalBroadcastManager singleton, so receivers from
    // earlier tests get nothing here. Storage permissions are granted and external storage is
    // mounted both globally and for its directory, so the screenshot folder can be created.
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        // With RESULT_CANCELED stored and no data, takeScreenshot has no earlier grant to reuse,
        // and the prompt activity is started.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", Activity.RESULT_CANCELED);
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultData", null);
        ScreenRecordPermissionManager.release();
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "registered", false);
        DurecConfig.getInstance(app).clearFirstRunPrompt();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
    }

    // Scans the active notifications for one with the given id, returning false when none is
    // active.
    private static boolean hasNotification(NotificationManager nm, int id) {
        for (StatusBarNotification notification : nm.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screenshotIsSavedAsJpegInRecordMasterScreenshotsWithNotification203() throws Exception {
        // The call itself returns 0; the capture only happens after the prompt's result further
        // down.
        assertEquals(0, ScreenshotManager.getInstance(app).takeScreenshot());
        ShadowLooper.idleMainLooper();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        DuRecordPermissionPromptActivity activity =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the capture request the prompt activity started with RESULT_OK and an empty
        // intent, which lets the screenshot go ahead.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The screenshot can finish on other threads, so the loop polls for up to 5 s of real
        // time, sleeping 20 ms and then idling the main looper for work posted back to it.
        long end = System.currentTimeMillis() + 5000;
        while (!hasNotification(nm, 203) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(hasNotification(nm, 203));
        File[] shots = new File(RecordSpace.RecordMasterSpace.getScreenshotPath())
                .listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, shots.length);
        // The name must be eight digits, an underscore, six digits and then _rmscr.jpg, for
        // example 12345678_123456_rmscr.jpg.
        assertTrue(shots[0].getName(), shots[0].getName().matches("\\d{8}_\\d{6}_rmscr\\.jpg"));
        // A non-empty file shows that the zero-filled frame was actually encoded and written.
        assertTrue(shots[0].length() > 0);
    }

    @Test
    public void twoScreenshotsInTheSameSecondKeepBothFiles() {
        // Two saves of the same 8 by 8 bitmap with no delay fall in the same second, so the two
        // returned paths must still differ and both files must remain.
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String first = ReflectionHelpers.callStaticMethod(ScreenshotManager.class, "saveToFile",
                ReflectionHelpers.ClassParameter.from(Bitmap.class, shot));
        String second = ReflectionHelpers.callStaticMethod(ScreenshotManager.class, "saveToFile",
                ReflectionHelpers.ClassParameter.from(Bitmap.class, shot));

        assertNotEquals(first, second);
        assertTrue(new File(first).exists());
        assertTrue(new File(second).exists());
    }
}
