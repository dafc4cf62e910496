/*
 * Robolectric tests of FirstPacketManager, which gets a game's first packet zip, either by
 * download from the local server or from a zip bundled in assets, and then answers WebView
 * requests for that game's files. load reports through OnLoadFinishCallback.finish, asynchronously
 * after a download but before load returns in the asset and refusal cases shown here, and
 * interceptRequest then serves files from the unpacked packet.
 */
package com.cmcm.cmgame.utils;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import com.cmcm.cmgame.CmGameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class FirstPacketManagerTest {
    private CmGameServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk();
        // Registers 100000 total, free and available blocks for the data directory so the
        // free-space check passes; the last test lowers it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void downloadedPacketServesTheGameFilesOnly() throws Exception {
        String url = server.getBaseUrl() + "/games/1002/v1/index.html";
        FirstPacketManager manager = new FirstPacketManager(app);
        final Boolean[] result = new Boolean[1];
        manager.load(url, new FirstPacketManager.OnLoadFinishCallback() {
            @Override
            public void finish(boolean success) {
                result[0] = success;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        await(() -> result[0] != null);
        assertTrue(result[0]);
        assertFalse(manager.needsDownload());

        // The query string is ignored when matching, and the MIME type follows the file extension,
        // .html and .js here.
        WebResourceResponse page = manager.interceptRequest(url + "?t=9");
        assertNotNull(page);
        assertEquals("text/html", page.getMimeType());
        assertEquals("application/javascript",
                manager.interceptRequest(server.getBaseUrl() + "/games/1002/v1/main.js").getMimeType());
        // A path that climbs out of the game folder with ../ gets no response.
        assertNull(manager.interceptRequest(server.getBaseUrl() + "/games/1002/v1/../../../shared_prefs/x.xml"));
    }

    @Test
    public void packetInAssetsIsUnzippedWithoutDownload() throws Exception {
        // asset game_zip/resource_1004_v1.zip; the server has no game 1004, so a download would fail
        String url = server.getBaseUrl() + "/games/1004/v1/index.html";
        // Counts zip downloads so far; the count must not change during this load.
        int zipsBefore = server.getZipRequests();
        FirstPacketManager manager = new FirstPacketManager(app);
        final Boolean[] result = new Boolean[1];
        manager.load(url, new FirstPacketManager.OnLoadFinishCallback() {
            @Override
            public void finish(boolean success) {
                result[0] = success;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // No await: for an asset packet finish(true) has already run when load returns.
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals(zipsBefore, server.getZipRequests());
        assertFalse(manager.needsDownload());
        WebResourceResponse page = manager.interceptRequest(url);
        assertNotNull(page);
        // Scanner with the \A delimiter reads the whole stream as one token.
        assertTrue(new java.util.Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next().contains("Bundled game"));
    }

    @Test
    public void missingZipOrNoSpaceFinishesWithoutPacket() throws Exception {
        FirstPacketManager manager = new FirstPacketManager(app);
        final Boolean[] result = new Boolean[1];
        FirstPacketManager.OnLoadFinishCallback callback = new FirstPacketManager.OnLoadFinishCallback() {
            @Override
            public void finish(boolean success) {
                result[0] = success;
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        // Game 9999 is not on the server, so the download fails and finish(false) comes
        // asynchronously.
        manager.load(server.getBaseUrl() + "/games/9999/v1/index.html", callback);
        await(() -> result[0] != null);
        assertFalse(result[0]);

        // result is reset before each load so each assertion sees only that call's answer; the
        // same callback is reused.
        result[0] = null;
        // With 0 free and 0 available blocks the load is refused before load returns, and nothing
        // is served afterwards.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        manager.load(server.getBaseUrl() + "/games/1003/v1/index.html", callback);
        assertEquals(Boolean.FALSE, result[0]);
        assertNull(manager.interceptRequest(server.getBaseUrl() + "/games/1003/v1/index.html"));

        result[0] = null;
        // A URL of another shape is also refused before load returns, with finish(false).
        manager.load("http://127.0.0.1/short/url", callback);
        assertEquals(Boolean.FALSE, result[0]);
    }
}
