/*
 * A singleton that runs one screenshot from start to finish. takeScreenshot checks storage, tells
 * listeners a capture has started, then asks ScreenRecordPermissionManager for a MediaProjection
 * and returns at once. The capture result goes to onScreenCaptured, which flashes the bitmap in
 * ScreenshotFlashWindow and saves it as a JPEG on a worker thread. The save callback returns to
 * the main thread, tells listeners the capture has ended, and queues background work that tags the
 * file with details of the running app and posts notifications. takeScreenshot is synchronized on
 * the instance, and the listener set is guarded by its own lock.
 */
package com.zensavan.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.zensavan.R;
import com.zensavan.brush.BrushManager;
import com.zensavan.config.DurecConfig;
import com.zensavan.fileinfo.FileAttachInfoManager;
import com.zensavan.notification2.NotificationHelper;
import com.zensavan.notification2.ScreenshotNotifications;
import com.zensavan.permission.ScreenRecordPermissionManager;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.PackageUtils;
import com.zensavan.util.VideoRecordHelper;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.view.ToastUtil;
import com.pelvalix.recorder.media.ScreenshotCapturer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotManager {
    private static ScreenshotManager instance;
    private final Set<ScreenshotListener> listeners = new HashSet<>();
    private Context appContext;
    /**
     * Created lazily by the first takeScreenshot and reused after that.
     */
    private ScreenshotCapturer screenshotCapturer;

    /**
     * 获取截屏管理器单例
     *
     * @param context 上下文
     * @return 截屏管理器实例
     */
    public static ScreenshotManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (ScreenshotManager.class) {
                if (instance == null) {
                    instance = new ScreenshotManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 私有构造函数
     *
     * @param context 上下文
     */
    private ScreenshotManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 添加截屏监听器
     *
     * @param listener 监听器
     */
    public void addListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * 移除截屏监听器
     *
     * @param listener 监听器
     */
    public void removeListener(ScreenshotListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 执行截屏操作
     *
     * @return 0: 正常截屏，5: 截图存储路径不可用
     */
    public synchronized int takeScreenshot() {
        // The capturer is built from the application context captured in the constructor.
        if (screenshotCapturer == null) {
            screenshotCapturer = new ScreenshotCapturer(appContext);
        }

        if (!isStorageReady()) {
            ToastUtil.showLongToast(R.string.durec_picture_save_fail);

            notifyListenersEnd(appContext);

            // Listeners get onCaptureEnd here with no onCaptureStart before it, so the
            // controller's listener still shows window 32 again.
            return 5;
        }

        // Sent before the permission request, so listeners react before the projection and capture
        // begin.
        notifyListenersStart(appContext);

        // The brush calls are made only when no projection is held yet: showActiveBrush before the
        // request, and restoreBrush inside its callback.
        boolean needHideBrush = !ScreenRecordPermissionManager.hasProjection();
        if (needHideBrush) {
            BrushManager.showActiveBrush(appContext);
        }

        ScreenRecordPermissionManager.requestPermission(appContext, projectionHolder -> {
            if (needHideBrush) {
                BrushManager.restoreBrush(appContext);
            }

            captureScreen(projectionHolder.projection);
        });

        // 0 means the request was started, not that a screenshot was saved; the capture finishes
        // later in the callbacks.
        return 0;
    }

    /**
     * 执行截屏操作
     *
     * @param projection MediaProjection对象
     */
    private void captureScreen(MediaProjection projection) {
        // Capture is asynchronous; the bitmap, or null on failure, is passed to onScreenCaptured.
        screenshotCapturer.capture(projection, bitmap -> onScreenCaptured(bitmap));
    }

    /**
     * 屏幕截取完成回调
     *
     * @param bitmap 截取的位图
     */
    private void onScreenCaptured(final Bitmap bitmap) {
        // On a null bitmap the flow ends here with a toast and onCaptureEnd; nothing is saved.
        if (bitmap == null) {
            ToastUtil.showToast(R.string.durec_save_screenshot_error);

            notifyListenersEnd(appContext);

            return;
        }

        // 显示悬浮窗提示用户截屏已完成
        ScreenshotFlashWindow.show(appContext, bitmap, null);

        // The flash window is shown before the save starts; the save runs on a worker thread and
        // its callback comes back on the main thread.
        saveBitmap(appContext, bitmap, path -> onScreenshotSaved(bitmap, path));
    }

    /**
     * 截屏保存完成回调
     *
     * @param bitmap       截图
     * @param screenshotPath 截屏保存路径
     */
    private void onScreenshotSaved(Bitmap bitmap, String screenshotPath) {
        // An empty or null path means the file write failed.
        if (!TextUtils.isEmpty(screenshotPath)) {
            saveInBackground(bitmap, screenshotPath);
        } else {
            ToastUtil.showToast(R.string.durec_save_screenshot_error);
        }

        // Runs on both branches; saveInBackground has only been queued when this fires.
        notifyListenersEnd(appContext);
    }

    /**
     * 保存位图到存储并回调结果
     *
     * @param context  上下文
     * @param bitmap   位图
     * @param callback 保存完成回调
     */
    private static void saveBitmap(Context context, Bitmap bitmap, SaveCallback callback) {
        // The callback gets null straight away on the caller's thread, with no worker thread
        // involved.
        if (bitmap == null) {
            if (callback != null) {
                callback.call(null);
            }
            return;
        }

        ThreadHelper.execute(() -> {
            String path = saveToFile(bitmap);
            if (!TextUtils.isEmpty(path)) {
                // The image is recorded only after a successful write, on the worker thread.
                VideoRecordHelper.recordImage(context, path, false);
            }
            if (callback != null) {
                // The callback is posted to the main thread, so onScreenshotSaved and the
                // listeners it notifies run there.
                ThreadHelper.runOnMain(() -> callback.call(path));
            }
        });
    }

    /**
     * 将位图保存到文件
     *
     * @param bitmap 位图
     * @return 保存的文件路径，失败返回null
     */
    private static String saveToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String fileName = generateFileName();
        // The name has one-second precision (8 digits, '_', 6 digits, then "_rmscr.jpg"). A second
        // shot in the same second gets a counter before "_rmscr", so the first file is kept.
        String dirPath = RecordSpace.RecordMasterSpace.getScreenshotPath() + File.separator;
        // The class lock makes the exists check and the write a single step for saves in this
        // process, so two saves cannot pick the same name.
        synchronized (ScreenshotManager.class) {
            File file = new File(dirPath + fileName + ".jpg");
            int index = 1;
            // For a base name D_T_rmscr: if D_T_rmscr.jpg exists, it tries D_T_1_rmscr.jpg, then
            // D_T_2_rmscr.jpg, and so on until a name is free.
            while (file.exists()) {
                file = new File(dirPath + fileName.replace("_rmscr", "_" + index++ + "_rmscr") + ".jpg");
            }

            // Quality 100; per its doc comment this method returns the saved path, or null on
            // failure.
            return BitmapUtils.saveBitmapToFile(file, bitmap, Bitmap.CompressFormat.JPEG, 100);
        }
    }

    /**
     * 生成文件名
     *
     * @return 文件名
     */
    private static String generateFileName() {
        // A new formatter each call, because SimpleDateFormat is not thread-safe and this runs on
        // worker threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateTime = dateFormat.format(Calendar.getInstance().getTime());
        return dateTime + "_rmscr";
    }

    /**
     * 检查存储是否就绪
     *
     * @return 存储是否就绪
     */
    private boolean isStorageReady() {
        // A null screenshot directory is treated as storage not ready.
        return RecordSpace.RecordMasterSpace.getScreenshotPath() != null;
    }

    /**
     * 在后台线程中保存截屏
     *
     * @param bitmap 截图
     * @param path      截屏保存路径
     */
    private void saveInBackground(final Bitmap bitmap, final String path) {
        ThreadHelper.execute(() -> attachAppInfo(path, bitmap));
    }

    /**
     * 附加应用信息到截屏
     *
     * @param path 截屏路径
     * @param bm   截图
     */
    private void attachAppInfo(String path, Bitmap bm) {
        // The last entry of each list is recorded; an empty list skips its tags.
        List<String> list = PackageUtils.getRunningClassNames(appContext);
        Context context = AppContextHolder.getAppContext();
        if (list.size() > 0) {
            FileAttachInfoManager.getInstance(context)
                    .putInfo(path, "attach_classname_", list.get(list.size() - 1));
        }

        List<String> pkgList = PackageUtils.getRunningPackageNames(appContext);
        if (pkgList.size() > 0) {
            String pkgName = pkgList.get(pkgList.size() - 1);

            FileAttachInfoManager.getInstance(context)
                    .putInfo(path, "attach_pkgname_", pkgName);

            // The app-name tag is written only when a name is found for the package.
            String appName = PackageUtils.getAppName(appContext, pkgName);
            if (appName != null) {
                FileAttachInfoManager.getInstance(context)
                        .putInfo(path, "attach_appname_", appName);
            }
        }

        // Runs on the same worker thread, after the tags are stored.
        reportScreenshot(bm, path);
    }

    private void notifyListenersStart(Context context) {
        synchronized (listeners) {
            // Callbacks run while the lock is held, so a listener that adds or removes a listener
            // blocks only other threads, not itself.
            for (ScreenshotListener listener : listeners) {
                listener.onCaptureStart(context);
            }
        }
    }

    private void notifyListenersEnd(Context context) {
        synchronized (listeners) {
            for (ScreenshotListener listener : listeners) {
                listener.onCaptureEnd(context);
            }
        }
    }

    /**
     * 显示一次截屏完成通知
     *
     * @param bitmap 截图
     * @param path      截屏保存路径
     */
    private void reportScreenshot(final Bitmap bitmap, final String path) {
        // This notification is always posted; the heads-up below is extra.
        NotificationHelper.showNotification(AppContextHolder.getAppContext(), ScreenshotNotifications.createScreenshotNotification(AppContextHolder.getAppContext(), bitmap, path));

        boolean isPnass = DurecConfig.getInstance(AppContextHolder.getAppContext()).isPnass();
        // When the config flag is set, the heads-up from ScreenshotNotifier follows 600 ms later.
        if (isPnass) {
            ThreadHelper.postDelayed(() -> {
                showNotification(bitmap,path);
            }, 600L);
        }
    }

    private static void showNotification(Bitmap bitmap, String path){
        ScreenshotNotifier.showScreenshotNotification(
                AppContextHolder.getAppContext(),
                bitmap,
                path
        );
    }

    /**
     * 截屏监听器接口
     */
    public interface ScreenshotListener {
        /**
         * 截屏开始回调
         *
         * @param context 上下文
         */
        void onCaptureStart(Context context);

        /**
         * 截屏结束回调
         *
         * @param context 上下文
         */
        void onCaptureEnd(Context context);
    }

    /**
     * 保存回调接口
     */
    public interface SaveCallback {
        /**
         * 保存完成回调
         *
         * @param path 保存的文件路径
         */
        void call(String path);
    }
}
