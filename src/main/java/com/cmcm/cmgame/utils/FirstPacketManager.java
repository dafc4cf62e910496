/*
 * Serves a game's first-load resources to a WebView from local storage instead of the network.
 * load splits the game URL into a base URL, a game id and a version. When no directory for that
 * version exists under the app's "first" directory, it unpacks a matching zip bundled in assets or
 * downloads the zip and unpacks it, reporting the result through OnLoadFinishCallback.
 * interceptRequest then maps request URLs to files under that directory while the loaded flag is
 * set, and it clears the flag after repeated misses. A static table of URLs to file names, filled
 * by preloadFiles, covers shared loader scripts.
 */
package com.cmcm.cmgame.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import com.cmcm.cmgame.common.log.GameLog;
import com.cmcm.cmgame.download.FileDownloader;
import com.cmcm.cmgame.report.DownloadReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirstPacketManager {
    /**
     * Read once when the class loads and shared by all instances, and isEnabled returns this
     * value.
     */
    public static Boolean enabled = AppContext.isFirstPacketEnabled();
    private String zipUrl;
    /**
     * Stays empty until parseUrl succeeds, and downloadFirstZip does nothing while it is empty.
     */
    private String zipFileName = "";
    private AssetManager assets;
    private String dataDir;
    private String firstDir;
    /**
     * Null when assets hold no matching zip, which makes load download the zip instead.
     */
    private String zipAssetPath;
    private OnLoadFinishCallback callback;
    /**
     * Receives download progress, and receives finish with the final loaded value after an unzip
     * or download attempt ends.
     */
    public interface OnLoadFinishCallback {
        void finish(boolean success);
        void onProgress(int progress);
    }
    public FirstPacketManager(Context context) {
        this.dataDir = context.getApplicationInfo().dataDir;
        this.firstDir = dataDir + "/first";
        this.assets = context.getAssets();
    }

    private String url;
    private String baseUrl;
    private String gameId;
    private String version;
    /**
     * Counts requests under the base URL that had no local file, and both setUrl and load reset
     * it.
     */
    private int interceptCount = 0;
    /**
     * Gate for interceptRequest: it is set by parsing, by a successful unzip or by too many
     * misses.
     */
    private boolean loaded;
    /**
     * Re-parses the URL without loading anything, so interception starts at once on whatever files
     * already exist under the first directory.
     */
    public void setUrl(String url) {
        this.url = url;
        this.interceptCount = 0;
        this.loaded = parseUrl(this.url);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void load(String url, OnLoadFinishCallback callback) {
        GameLog.info("gamesdk_first_packet", "url: " + url);
        this.url = url;
        this.interceptCount = 0;
        this.loaded = parseUrl(this.url);
        this.callback = callback;
        // Unpacks or downloads only when the URL parsed and no matching version directory exists,
        // and prefers the bundled asset zip over a download.
        if (loaded && !hasLocalZip()) {
            if (zipAssetPath != null) {
                unzipFromAssets(zipAssetPath);
            } else {
                downloadFirstZip();
            }
        } else {
            // Reached both when parsing fails and when the version is already on disk, so the
            // callback gets false in both cases, and callback must be non-null here.
            this.callback.finish(false);
        }
    }

    public boolean needsDownload() {
        // Calling this also deletes every other version directory of the current game, because
        // hasLocalZip does.
        return !hasLocalZip();
    }

    private boolean parseUrl(String url) {
        if (url == null) {
            return false;
        }
        // For a URL whose slash-separated parts are scheme, empty, host, segment, gameId, v1 and
        // index.html, baseUrl becomes scheme//host/segment, gameId is split[4] and version is
        // split[5].
        String[] split = url.split("/");
        if (split.length > 5) {
            try {
                baseUrl = split[0] + "//" + split[2] + "/" + split[3];
                gameId = split[4];
                version = split[5];
                // Only versions starting with "v" are accepted, and anything else leaves loaded
                // false.
                if (!version.startsWith("v")) {
                    return false;
                }
                // Rejects game ids that resolve outside the first directory, such as "..", before
                // they are used in file paths.
                if (!isInsideFirstDir(new File(firstDir, gameId))) {
                    return false;
                }
                zipFileName = "resource_" + gameId + "_" + version + ".zip";
                // Swaps the last path segment for the zip name, so a URL ending in
                // /g/v1/index.html yields one ending in /g/v1/resource_g_v1.zip.
                zipUrl = url.substring(0, url.lastIndexOf("/") + 1) + zipFileName;

                zipAssetPath = findAssetZip(zipFileName);

                GameLog.debug("gamesdk_first_packet", "mFirstZipFileUrl = " + zipUrl);
                GameLog.debug("gamesdk_first_packet", "mFirstZipInAssetPath:" + zipAssetPath);

                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public boolean hasLocalZip() {
        // Keeps only the entry named exactly after the current version and deletes every other
        // entry in the game's directory.
        List<File> localFiles = FileUtils.listFiles(firstDir + "/" + gameId);
        boolean haveFirstZip = false;

        if (localFiles != null) {
            for (File file : localFiles) {
                if (file.getName().equals(version)) {
                    haveFirstZip = true;
                    GameLog.info("gamesdk_first_packet", "haveFirstZip: " + file.getName());
                } else {
                    FileUtils.delete(file);
                }
            }
        }
        GameLog.info("gamesdk_first_packet", "haveFirstZip: " + zipFileName
                + " " + haveFirstZip);
        return haveFirstZip;
    }

    /**
     * 在 AssetPath 有没有
     */
    private String findAssetZip(String zipFileName) {
        try {

            // Matches by substring, so any asset name containing the zip name counts, and the
            // first match in listing order wins.
            for (String name : Objects.requireNonNull(assets.list("game_zip"))) {
                if (name.contains(zipFileName)) {
                    return "game_zip" + File.separator + name;
                }
            }
        } catch (IOException e) {
            GameLog.exception("TAG", "context", e);
        }

        return null;
    }

    private void unzipFromAssets(String zipName) {
        try {
            long start = System.currentTimeMillis();
            FileUtils.prepareDir(firstDir);
            // loaded becomes true only if the whole unzip finishes without an exception.
            ZipUtils.unzip(assets.open(zipName, AssetManager.ACCESS_STREAMING), firstDir);
            this.loaded = true;
            GameLog.info("gamesdk_first_packet", "unzipLocalZip " + zipName
                    + " onSuccess: time=" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            this.loaded = false;
            GameLog.error("gamesdk_first_packet", e.getMessage());
        } finally {
            // The finally block makes the callback receive the final loaded value on both success
            // and failure.
            if (this.callback != null) {
                this.callback.finish(this.loaded);
            }
        }

    }

    private void downloadFirstZip() {
        if (zipUrl == null || this.zipFileName.equals("")) {
            return;
        }
        long free = StorageUtils.getAvailableSpace();
        // Below 40, as returned by StorageUtils.getAvailableSpace, the download is skipped and the
        // callback gets false.
        if (free < 40) {
            new DownloadReporter().report(7, zipUrl, 0, 0, "no space left:" + free,
                    0, "", "");
            this.loaded = false;
            if (this.callback != null) {
                this.callback.finish(false);
            }
            return;
        }
        new DownloadReporter().reportAction(1, zipUrl);
        long startTime = System.currentTimeMillis();
        // The zip is saved under dataDir with its zip file name and then unpacked into the first
        // directory.
        new FileDownloader().download(zipUrl, dataDir, zipFileName, new FileDownloader.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(File zipFile, long fileSize, String md5, String tag) {

                try {
                    long duration = (System.currentTimeMillis() - startTime);

                    //下载成功
                    new DownloadReporter().report(2,
                            zipUrl, (int) duration, 0, "", fileSize, md5, tag);

                    // On success, 2 is reported before unpacking, 4 at unzip start and 5 after the
                    // unzip completes.
                    FileUtils.prepareDir(firstDir);
                    long unzipStartTime = System.currentTimeMillis();
                    new DownloadReporter().report(4,
                            zipUrl, (int) duration, 0, "", fileSize, "", "");
                    ZipUtils.unzipFile(zipFile.getAbsolutePath(), firstDir);

                    //解压完成
                    new DownloadReporter().report(5,
                            zipUrl, 0, (int) (System.currentTimeMillis() - unzipStartTime),
                            "", fileSize, "", "");
                    loaded = true;
                    // The downloaded zip is deleted only after a successful unzip, and any failure
                    // before this leaves it on disk.
                    FileUtils.delete(zipFile);
                } catch (Exception e) {
                    loaded = false;
                    GameLog.error("gamesdk_first_packet",
                            e.getMessage());
                    new DownloadReporter()
                            .report(6,
                                    zipUrl,
                                    (int) (System.currentTimeMillis() - startTime), 0, e.getMessage(),
                                    fileSize, "", "");
                } finally {
                    if (callback != null) {
                        callback.finish(loaded);
                    }
                }
            }

            @Override
            public void onFailure(Exception e, long fileSize, String downloadUrl) {
                GameLog.info("gamesdk_first_packet", "onDownloadFailed: " + zipUrl + " not found");
                loaded = false;
                if (callback != null) {
                    callback.finish(false);
                }
                //失败
                new DownloadReporter()
                        .report(3,
                                zipUrl,
                                (int) (System.currentTimeMillis() - startTime), 0, e.getMessage(),
                                fileSize, downloadUrl, "");
            }
        });
    }

    public WebResourceResponse interceptRequest(String url) {
        WebResourceResponse response = null;
        // Returns null so the WebView loads from the network whenever no packet is loaded.
        if (!this.loaded) {
            return null;
        }
        try {
            // The MIME type is chosen from the URL's ending, and "*" is used when no case matches.
            String type = "*";
            if (UrlUtils.isHtmlPage(url)) {
                type = "text/html";
            } else if (url.endsWith(".js")) {
                type = "application/javascript";
            } else if (url.endsWith(".css")) {
                type = "text/css";
            } else if (url.endsWith(".png") || url.endsWith(".jpg")) {
                type = "image/jpeg";
            }
            // The fixed table is checked first. A listed URL returns here even when its file is
            // absent, which gives null without trying the base-URL mapping or counting a miss.
            if (urlToFileName != null && urlToFileName.containsKey(url)) {
                try {
                    String fName = firstDir + "/" + urlToFileName.get(url);
                    File firstFile = new File(fName);
                    if (firstFile.exists()) {
                        response =
                                new WebResourceResponse(type, "utf-8",
                                        new FileInputStream(firstFile));
                    }
                    return response;
                } catch (Exception e) {
                    GameLog.error("gamesdk_first_packet",
                            "shouldInterceptRequest: " + e.getMessage());
                }
            }
            // Serves only URLs under the base URL parsed for the current game.
            if (url.startsWith(baseUrl) && firstDir != null) {
                String src;
                if (url.contains("?")) {
                    // Cuts at the last "?", so a query string does not become part of the file
                    // name.
                    src = url.substring(0, url.lastIndexOf("?"));
                } else {
                    src = url;
                }
                try {
                    // Maps the base URL onto the first directory, so baseUrl + "/g/v1/main.js"
                    // becomes firstDir + "/g/v1/main.js".
                    String fName = src.replace(baseUrl, firstDir);
                    File firstFile = new File(fName);
                    // Refuses any path that resolves outside the first directory, such as one
                    // climbing out with "..".
                    if (!isInsideFirstDir(firstFile)) {
                        return null;
                    }
                    if (firstFile.exists()) {
                        response =
                                new WebResourceResponse(type, "utf-8",
                                        new FileInputStream(firstFile));
                    } else {
                        interceptCount++;
                        // The eleventh miss since the last setUrl or load clears loaded, and later
                        // calls then return null at once.
                        if (interceptCount > 10) {
                            this.loaded = false;
                        }
                    }
                } catch (Exception e) {
                    GameLog.error("gamesdk_first_packet",
                            "shouldInterceptRequest: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            GameLog.exception("gamesdk_first_packet",
                    "getInterceptResponse: ", e);
        }
        return response;
    }

    private boolean isInsideFirstDir(File file) throws IOException {
        String base = new File(firstDir).getCanonicalPath();
        // Appending the separator excludes the first directory itself and any sibling whose name
        // merely starts with it, such as "first2".
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    /**
     * Keys are exact full URLs including scheme and path, and values are file names looked up
     * directly under the first directory.
     */
    static HashMap<String, String> urlToFileName = new HashMap<String, String>() {{
        put("https://sdk-assets.example/cmplaysdk/loader.js", "loader.js");
        put("https://sdk-assets.example/cmplaysdk2/loader.js", "loader2.js");
        put("https://sdk-assets.example/cmplaysdk2/cm/funnygame/cmplay.2e834.js",
                "cmplay.2e834.js");
    }};

    /**
     * Called when the game list is shown: fetches the shared loader scripts ahead of any game.
     */
    public static void init(Context context) {
        preloadFiles(context);
    }

    /**
     * Starts a download for each table entry into dataDir/first with no callback, and does not
     * check the enabled flag.
     */
    public static void preloadFiles(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        String path = dataDir + "/first";
        for (Map.Entry<String, String> entry : urlToFileName.entrySet()) {

            new FileDownloader().download(entry.getKey(), path,
                    entry.getValue(), null);
        }
    }
}
