/*
 * Runs app installs one at a time on a single background HandlerThread. enqueue puts the AppBean
 * in a Bundle and the AppListener in message.obj. The handler unpacks both, stores the listener in
 * a field and calls installApp. installApp unzips a .zip, verifies the apk, updates the bean's
 * progress and flags, reports through the listener and deletes the files. Messages run in order on
 * this one looper, and the listener field is written only in handleMessage, so it holds the
 * listener of the message being handled.
 */
package com.lorrodex.sdk.install;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorrodex.sdk.AppListener;
import com.lorrodex.sdk.apk.ApkVerifier;
import com.lorrodex.sdk.beans.AppBean;
import com.lorrodex.sdk.util.FileUtils;

import java.io.File;

public class InstallThread extends HandlerThread {

    private Handler handler;
    private static volatile InstallThread instance;
    // Listener of the app being installed; set on this thread from each message before install.
    private AppListener listener;

    /**
     * Double-checked locking on a volatile field creates and starts the thread named "ins" once,
     * on the first call.
     */
    public static InstallThread getInstance() {
        if (instance == null) {
            synchronized (InstallThread.class) {
                if (instance == null) {
                    instance = new InstallThread("ins");
                    instance.start();
                }
            }
        }
        return instance;
    }

    private InstallThread(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        obtainHandler();
    }

    // The handler is created once, on whichever thread asks first; getLooper waits for the looper.
    private synchronized Handler obtainHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {//Handler在创建时已制定了Looper
                @Override
                public void handleMessage(Message msg) {
                    AppBean appBean = msg.getData().getParcelable("key_app");
                    // A message without an AppBean under "key_app" is dropped without calling any
                    // listener.
                    if (appBean == null)
                        return;
                    InstallThread.this.listener = (AppListener) msg.obj;
                    installApp(appBean);
                }
            };
        }
        return handler;
    }

    private final static String tag = InstallThread.class.getSimpleName();

    public void enqueue(AppBean appBean, AppListener listener) {
        // A call made right after getInstance waits until the looper is prepared.
        Handler handler = obtainHandler();
        // Each message carries its own listener, so callbacks go to the caller that queued the app.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_app", appBean);
        Message message = Message.obtain();
        // what is derived from pkg only, so messages for the same package share it; nothing shown
        // here reads it.
        message.what = appBean.hashCode();
        message.setData(bundle);//携带的数据
        message.obj = listener;
        handler.sendMessage(message);//发送消息
    }

    /**
     * Requires a non-null path. On failure the listener gets onDownloadComplete with code 303. On
     * success it gets onDownloadPause at progress 96, then onDownloadResume at 100.
     */
    private void installApp(AppBean appBean) {
        appBean.setLoading(true);
        String path = appBean.getPath();
        String apkPath = path;
        // For example, /sd/app.zip is unzipped into /sd/app, and the apk is then expected at
        // /sd/app/base.apk.
        if (path.endsWith(".zip")) {//解压到zip文件同名路径
            FileUtils.unzip(new File(path), getUnzipDir(path));
            apkPath = getUnzipDir(path) + "/base.apk";
        }
        // A failed check returns before deleteFiles, so the package and any unzipped files stay on
        // disk. The bean is reset to idle with code 303.
        if (!ApkVerifier.verify(apkPath).isSuccess) {
            appBean.setProgress(0);//若解析异常，重置进度
            appBean.setWaiting(false);
            appBean.setLoading(false);
            appBean.setCode(303);
            if (listener != null)
                listener.onDownloadComplete(appBean);
            return;
        }
        appBean.setProgress(96);
        if (listener != null)
            listener.onDownloadPause(appBean);
        // Only foreground installs wait 200 ms between 96 and 100 so the progress step is visible;
        // background installs go straight to 100.
        if (!appBean.isBackground()) {//前台安装时稍作停顿以展示安装进度
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        appBean.setProgress(100);
        appBean.setLoading(false);
        appBean.setOpened(true);
        if (listener != null)
            listener.onDownloadResume(appBean);
        // Passes the original path, so for a zip both the archive and its unzipped directory are
        // removed.
        deleteFiles(path);
    }

    /**
     * Drops the last four characters, the ".zip" suffix, e.g. "/sd/app.zip" becomes "/sd/app".
     * Callers invoke it only after checking endsWith(".zip").
     */
    private String getUnzipDir(String path) {
        String temp = path;
        temp = temp.substring(0, temp.length() - 4);
        return temp;
    }

    /**
     * 删除安装包，zip包还会删除其解压目录
     *
     * @param path 安装包存储路径
     */
    private void deleteFiles(String path) {
        FileUtils.delete(path);
        if (path.endsWith(".zip")) {
            path = getUnzipDir(path);
        }
        FileUtils.delete(path);
    }

}
