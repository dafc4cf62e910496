/*
 * Robolectric tests of the boxed-app SDK: installing a plugin from a zip on the shared
 * InstallThread, and ad calls passing through MboxCallbackBridge to an AdManager and a
 * TransparentActivity. Install tests build a nested zip in a temporary folder, enqueue it with an
 * AppBean and a Progress listener, and poll the listener's call list, since the install runs on
 * another thread. The ad tests drive the bridge directly, then through the activity, then through
 * the callback registered with AdCore.
 */
package com.lorrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorrodex.sdk.activity.TransparentActivity;
import com.lorrodex.sdk.beans.AppBean;
import com.lorrodex.sdk.callback.MboxCallbackBridge;
import com.lorrodex.sdk.install.InstallThread;
import com.jalmezo.mbox.client.core.AdCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Plugin install from a zip, and ads for boxed apps through the bridge and TransparentActivity. */
@RunWith(RobolectricTestRunner.class)
public class BoxedAppsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records each callback as text; pause and resume both log the progress, so an entry like
     * progress:96 does not tell which one fired. A CopyOnWriteArrayList is used because the
     * install thread writes while the test thread reads.
     */
    static class Progress implements AppListener {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onDownloadComplete(AppBean appBean) {
            calls.add("complete:" + appBean.getCode());
        }

        @Override
        public void onDownloadPause(AppBean appBean) {
            calls.add("progress:" + appBean.getProgress());
        }

        @Override
        public void onDownloadResume(AppBean appBean) {
            calls.add("progress:" + appBean.getProgress());
        }
    }

    /**
     * Builds an outer zip with one entry, base.apk, whose bytes are themselves a zip with the
     * single entry apkEntry; the inner apk file stays in the folder. AndroidManifest.xml as that
     * entry gives a good install, readme.txt a failing one.
     */
    private File zip(String name, String apkEntry) throws Exception {
        File apk = new File(folder.getRoot(), name + "-base.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry(apkEntry));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        File zip = new File(folder.getRoot(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("base.apk"));
            out.write(java.nio.file.Files.readAllBytes(apk.toPath()));
            out.closeEntry();
        }
        return zip;
    }

    /**
     * Polls every 50 ms for up to 10 s and returns quietly on timeout, leaving the assertion that
     * follows to report the missing calls.
     */
    private static void await(List<String> calls, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * InstallThread is one shared instance; this waits until it runs and has a looper, then pauses
     * 100 ms more before any enqueue.
     */
    private static InstallThread readyInstallThread() throws InterruptedException {
        InstallThread thread = InstallThread.getInstance();
        while (!thread.isAlive() || thread.getLooper() == null) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        return thread;
    }

    @Test
    public void installVerifiesTheApkReportsProgressAndDeletesFiles() throws Exception {
        InstallThread thread = readyInstallThread();
        File good = zip("good", "AndroidManifest.xml");
        AppBean bean = new AppBean();
        bean.setPkg("com.example.plugin");
        bean.setPath(good.getAbsolutePath());
        bean.setBackground(true);
        Progress progress = new Progress();
        thread.enqueue(bean, progress);
        await(progress.calls, 2);
        // A valid apk reports 96 then 100, and afterwards both the zip and a folder named after it
        // are gone.
        assertEquals("[progress:96, progress:100]", progress.calls.toString());
        assertFalse(good.exists());
        assertFalse(new File(folder.getRoot(), "good").exists());

        File bad = zip("bad", "readme.txt");
        AppBean badBean = new AppBean();
        badBean.setPkg("com.example.bad");
        badBean.setPath(bad.getAbsolutePath());
        Progress failed = new Progress();
        // An inner zip holding only readme.txt ends with a single complete call carrying code 303.
        thread.enqueue(badBean, failed);
        await(failed.calls, 1);
        assertEquals("[complete:303]", failed.calls.toString());
    }

    @Test
    public void eachQueuedInstallReportsToTheListenerItWasQueuedWith() throws Exception {
        InstallThread thread = readyInstallThread();
        AppBean first = new AppBean();
        first.setPkg("com.example.first");
        first.setPath(zip("first", "AndroidManifest.xml").getAbsolutePath());
        first.setBackground(false);
        AppBean second = new AppBean();
        second.setPkg("com.example.second");
        second.setPath(zip("second", "readme.txt").getAbsolutePath());
        Progress firstCalls = new Progress();
        Progress secondCalls = new Progress();
        // Both installs are queued before either finishes; each listener must get only its own
        // bean's calls, not those of the last enqueue.
        thread.enqueue(first, firstCalls);
        thread.enqueue(second, secondCalls);
        await(firstCalls.calls, 2);
        await(secondCalls.calls, 1);
        assertEquals("[progress:96, progress:100]", firstCalls.calls.toString());
        assertEquals("[complete:303]", secondCalls.calls.toString());
    }

    @Test
    public void bridgeForwardsAdCallsAndActivityShowsTheAd() throws Exception {
        AdManager adManager = new AdManager();
        MboxCallbackBridge bridge = new MboxCallbackBridge(adManager);
        // Readiness is asked with the same arguments: false before loadInterstitial, true after.
        assertFalse(bridge.isInterstitialReady(null, "s1", 0, "com.boxed"));
        bridge.loadInterstitial(null, "s1", 0, "com.boxed");
        assertTrue(bridge.isInterstitialReady(null, "s1", 0, "com.boxed"));

        List<String> events = new CopyOnWriteArrayList<>();
        bridge.setEventReceiver("com.boxed", (spaceId, eventCode, subPkg) -> events.add(spaceId + "/" + eventCode + "/" + subPkg));
        // postToClient is static and delivers later, so the loop idles the main looper and sleeps
        // until the event arrives or 5 s pass.
        MboxCallbackBridge.postToClient("s1", "show", "com.boxed");
        long end = System.currentTimeMillis() + 5000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals("[s1/show/com.boxed]", events.toString());

        // pid TYPE_IS with unitId u1 makes the activity show an interstitial for that unit during
        // setup.
        Intent intent = new Intent().putExtra("pid", TransparentActivity.TYPE_IS).putExtra("unitId", "u1").putExtra("subPkg", "com.boxed");
        ActivityController<TransparentActivity> controller = Robolectric.buildActivity(TransparentActivity.class, intent).setup();
        // The AdManager given to the bridge recorded u1 as shown, so the activity reached that
        // same manager, and the interstitial is no longer ready once shown.
        assertEquals("u1", adManager.getLastShownUnit());
        assertFalse(adManager.isInterstitialReady());
        // A click on the pt_fl view closes the page.
        controller.get().findViewById(R.id.pt_fl).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theStartedAppPassesBoxedAdRequestsToTheBoxAdManager() {
        AdCore.AdCallback callback = AdCore.getAdCallback();
        // The callback registered with AdCore is a MboxCallbackBridge, and a reward load through
        // it makes the bridge's static listener report a ready reward.
        assertTrue(callback instanceof MboxCallbackBridge);
        callback.loadReward(null, "s1", 0, "com.boxed");
        assertTrue(MboxCallbackBridge.listener.isRewardReady());
    }
}
