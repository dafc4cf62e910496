/*
 * Prepares a native playback library once per process, then drives streaming sessions through a
 * Player and a PlayFragment from one lazily created instance. init stores listeners and
 * credentials and calls checkLib, which asks Downloader for the current library hash. A match with
 * the stored hash and an existing .so leads straight to loadLibrary; otherwise downloadLib
 * fetches, verifies and unpacks a zip first, and results reach PlayStateListener later with codes
 * 1000 to 1005. play parses session JSON and resolves hosts in the background; on success
 * startToPlay copies the settings into public static fields and has the fragment reconnect.
 */
package elvetia.gamebox;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gc.brivitor.Player;
import com.brivitor.playsdk.fragment.PlayFragment;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySdkManager {

    /**
     * Static and shared by every caller. play replaces it with a new Player for the session's
     * padCode, and sendAudio and sendVideo report -3 while it is null.
     */
    private static Player player;

    private static PlaySdkManager instance;
    /**
     * Once true, later init calls skip the library check and report success at once; destroy does
     * not reset it.
     */
    private boolean initialized = false;

    private Context context;

    private ValueChangeListener deviceInfo;
    /**
     * Timeouts are kept in milliseconds; setTimeouts overwrites both from seconds.
     */
    public static long heartbeatIntervalMs = 60 * 1000L;
    public static String padCode;
    public static long connectTimeoutMs = 180 * 1000L;
    /**
     * These static defaults stay in force until startToPlay overwrites them with the values of the
     * latest play call.
     */
    public static PlayGrade gradeLevel = PlayGrade.GRADE_LEVEL_ORDINARY;
    public static String packageName = "com.brivitor.ioslauncher";
    public static boolean autoChangeMode = false;
    public static boolean playType = true;
    public static boolean soundEnabled = false;
    private PlayCallback playCallback;
    private SwitchQualityListener switchQualityListener;
    private PlayStateListener playStateListener;
    private static String sessionId;
    private static int userId;
    private PlayFragment playFragment;
    public static boolean autoGrade = false;
    public static VideoCodec videoCodec = VideoCodec.DEFAULT;
    public static ResolutionLevel resolutionLevel = ResolutionLevel.LEVEL_DEFAULT;
    public static int sessionMode = 0;
    public static int sessionSetting = 0;
    public static int streamSetting = 0;
    public static List<String> resolvedHosts = null;
    /**
     * Holds the PlayGrade ordinal requested at the last startToPlay; setVideoBitrateMode does
     * nothing when asked for the same value.
     */
    public static int currentBitrateMode = 0;
    public static int lastWidth = 0;
    public static int lastHeight = 0;
    public static int frameCount = 0;
    public static int errorCount = 0;
    public static int retryCount = 0;
    public static int reserved = 0;
    /**
     * Set by init and passed by loadLibrary as both arguments of Player.onInit; an empty value
     * also turns DecoderLog off.
     */
    private static String dataPath = null;
    private File zipFile;
    private File soFile;
    /**
     * Hash from the last update check, kept so the downloaded zip can be compared with it once the
     * download finishes.
     */
    private String expectedLibMd5;

    /**
     * Converts seconds to milliseconds, e.g. (180, 60) gives 180000 and 60000, the defaults.
     */
    public void setTimeouts(long connectTimeoutSeconds, long heartbeatIntervalSeconds) {
        connectTimeoutMs = connectTimeoutSeconds * 1000L;
        heartbeatIntervalMs = heartbeatIntervalSeconds * 1000L;
    }

    /**
     * Init failures go only to PlayStateListener; with no listener set they are dropped.
     */
    private void notifyError(int code, String message) {
        if (this.playStateListener == null) {
            return;
        }
        this.playStateListener.onInitFail(code, message);
    }

    /**
     * Returns an empty string when the key is absent or getString throws, so downloadLib may then
     * be called with "" as its URL.
     */
    private String parseZipAddress(JSONObject object) {
        String zipAddress = "";
        if (object.has("zipAddress")) {
            try {
                zipAddress = object.getString("zipAddress");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return zipAddress;
    }

    /**
     * Downloads into zipFile and continues in the Downloader callback. The zip's MD5 is checked
     * against expectedLibMd5 first, and only a match is saved under "libMD5" in "RED_FINGER"
     * preferences for checkLib to compare on the next start. The zip is then unpacked into
     * soFile's directory and the library loaded. Code 1004 covers a mismatch, an unzip failure or
     * an exception; 1003 covers a failed download.
     */
    private void downloadLib(String srcpath) {
        DecoderLog.debug("start download brivitor.so, dlUrl: " + srcpath);
        Downloader.getInstance().download(srcpath, this.zipFile.getAbsolutePath(),
                new Downloader.DownloadListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            SharedPreferences preferences = context.getSharedPreferences("RED_FINGER",
                                    Context.MODE_PRIVATE);
                            String zipMd5 = DesCipher.fileHash(zipFile, "MD5");
                            if (!TextUtils.equals(zipMd5, expectedLibMd5)) {
                                notifyError(1004, "更新包校验失败");
                                return;
                            }
                            preferences.edit().putString("libMD5", zipMd5).apply();
                            if (ZipUtil.getInstance(context).unzip(zipFile, soFile.getParent())) {
                                loadLibrary();
                            } else {
                                notifyError(1004, "解压更新包失败");
                            }
                        } catch (Exception e) {
                            notifyError(1004, "解压更新包异常：" + e.toString());
                        }
                    }

                    @Override
                    public void onError(int resultCode, String errorStr) {
                        DecoderLog.error("download error, errorCode: " + resultCode + ", errorMsg: " + errorStr);
                        notifyError(1003, "下载更新包失败：" + errorStr);
                    }
                });
    }

    /** 检测动态库，有更新则下载更新，然后加载库 */
    private void checkLib(boolean altsrc) {
        // TreeMap keeps the request parameters sorted by key.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("nonce", "123");
        params.put("auth_ver", "2");
        params.put("s", "YOUR_SIGN");

        JSONObject body_params = new JSONObject();
        try {
            // isAltOrigin from init chooses which originType value is sent.
            body_params.put("originType", altsrc ? "164" : "132");
            body_params.put("sdkVersion", "2.1.6");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String bodyParams = null;
        try {
            // If encryption throws, bodyParams stays null and is still put into the request.
            bodyParams = new DesCipher().encryptString(body_params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("bodyParams", bodyParams);
        Downloader.getInstance().checkLib(params, new Downloader.CheckLibListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Only resultCode 0 counts as success; resultInfo then carries the expected
                    // library hash.
                    if (object.has("resultCode") && object.getInt("resultCode") == 0) {
                        String info = object.getString("resultInfo");
                        SharedPreferences preferences = context.getSharedPreferences("RED_FINGER",
                                Context.MODE_PRIVATE);
                        String libMd5 = preferences.getString("libMD5", "");
                        DecoderLog.info("libMd5:" + libMd5);
                        DecoderLog.info("md5:" + info);
                        // Loads the existing .so only when the stored hash equals the server's and
                        // the file is present. On first run the stored value is "", which never
                        // matches a non-empty hash, so a download follows.
                        if (libMd5.equals(info) && soFile.exists() && soFile.isFile()) {
                            loadLibrary();
                        } else {
                            String dlUrl = parseZipAddress(object);
                            DecoderLog.info("os zip dlUrl is " + dlUrl);
                            // Stored before downloading so the downloadLib callback can verify the
                            // zip against it.
                            expectedLibMd5 = info;
                            downloadLib(dlUrl);
                        }
                    } else {
                        DecoderLog.info("checkLib failed:" + response);
                        // 1001 marks a non-zero resultCode; 1002 marks an exception here or a
                        // failed request below.
                        notifyError(1001, "检测更新失败");
                    }
                } catch (Exception e) {
                    DecoderLog.error("checkLib exception:" + e.toString());
                    notifyError(1002, "检测更新异常：" + e.toString());
                }
            }

            @Override
            public void onError(int resultCode, String errorStr) {
                DecoderLog.info("checkLib failed:errorCode:" + resultCode + "  msg:" + errorStr);
                notifyError(1002, "检测更新失败：网络连接失败");
            }
        });
    }

    /**
     * Ordinals double as quality numbers: HD 0, ORDINARY 1, HS 2, LS 3, AUTO 4. AUTO is never
     * handed to the player; it becomes ORDINARY with the auto flag set.
     */
    public enum PlayGrade {
        GRADE_LEVEL_HD,
        GRADE_LEVEL_ORDINARY,
        GRADE_LEVEL_HS,
        GRADE_LEVEL_LS,
        GRADE_LEVEL_AUTO
    }

    public enum VideoCodec {
        DEFAULT, X264, VPU
    }

    public enum ResolutionLevel {
        LEVEL_DEFAULT,
        LEVEL_720_1280,
        LEVEL_480_856,
        LEVEL_368_652,
        LEVEL_288_512
    }

    /**
     * Created on first call; the same object is returned afterwards.
     */
    public static PlaySdkManager getInstance() {
        if (instance == null) {
            instance = new PlaySdkManager();
        }
        return instance;
    }

    /**
     * Notifies the listener on every call, including repeated init calls after success.
     */
    private void onInitDone() {
        if (!initialized) {
            initialized = true;
        }
        if (null != playStateListener) {
            playStateListener.onInitSuccess();
        }
    }

    /**
     * System.load reports a bad or missing library with UnsatisfiedLinkError, an Error, which is
     * why Throwable is caught and reported as 1005. A data directory that cannot be created only
     * logs a warning and Player.onInit still runs. An exception from it gives code 1000; success
     * leads to onInitDone.
     */
    private void loadLibrary() {
        DecoderLog.info("加载so");
        try {
            System.load(soFile.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
            notifyError(1005, "加载so动态库失败！");
            return;
        }
        DecoderLog.debug("PlaySDKManager.initPlay");
        DecoderLog.info("init play start");
        if (!TextUtils.isEmpty(dataPath)) {
            File file = new File(dataPath);
            if (!file.exists() && !file.mkdirs()) {
                DecoderLog.warn(dataPath + " make dir fail!");
            }
        }
        try {
            Player.onInit(dataPath, dataPath);
            onInitDone();
        } catch (Exception e) {
            DecoderLog.warn("init failed :" + e.getMessage());
            notifyError(1000, e.toString());
        }
    }

    /**
     * Returns -3 when no Player exists, otherwise whatever the Player returns; sendVideo follows
     * the same rule.
     */
    public int sendAudio(int byteCount, byte[] bytes) {
        int result;
        if (player != null) {
            result = player.sendAudio(byteCount, bytes);
        } else {
            result = -3;
        }
        return result;
    }

    /**
     * Clears listeners and the host list, and stops the fragment before stopping the player. It
     * then releases the AvEncoder executor. Static settings and the initialized flag survive, so a
     * later init reports success without reloading the library.
     */
    public void destroy() {
        DecoderLog.debug("PlaySDKManager destory");
        DecoderLog.warn("destory");
        if (playCallback != null) {
            playCallback = null;
        }
        if (resolvedHosts != null) {
            resolvedHosts = null;
        }
        if (deviceInfo != null) {
            deviceInfo = null;
        }
        if (switchQualityListener != null) {
            switchQualityListener = null;
        }
        if (playFragment != null) {
            playFragment.stopPlay();
            playFragment = null;
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        AvEncoder.releaseExecutor();
    }

    public void sendInputLocation(float longitude, float latitude, float altitude, float bearing, float accuracy, float speed,
                                  float hAccuracy, float vAccuracy, String extra) {
        if (player != null) {
            player.sendInputLocation(longitude, latitude, altitude, bearing, accuracy, speed, hAccuracy, vAccuracy, extra);
        }
    }

    public void setOrientation(int orientation) {
        OrientationHelper.setOrientation(orientation);
    }

    public void sendInputSensor(int sensorType, float x, float y, float z) {
        if (player != null) {
            player.sendInputSensor(sensorType, x, y, z);
        }
    }

    public void logSize(int width, int height) {
        if (width > 0 && height > 0) {
            String sizeText = width + " x " + height;
        }
    }

    /**
     * Creates a Player for the current padCode when none exists, while the message itself goes
     * through the static Player.sendTransparentMsg keyed by padCode.
     */
    public void sendTransparentMsg(int type, String data, String binderService) {
        Log.d("RendfingerTest", "sendTransparentMsg start type = " + type + " ,data = " + data + " ,binderService = "
                + binderService);
        if (player == null) {
            player = new Player(padCode);
        }
        Player.sendTransparentMsg(padCode, type, data, binderService);
        Log.d("RendfingerTest", "sendTransparentMsg end");
    }

    /**
     * Compared with the grade stored by startToPlay, since this method does not update
     * currentBitrateMode itself. AUTO (4) is sent as ORDINARY (1) with autoGrade set, and any
     * other quality clears autoGrade. autoChangeMode changes even without a player, but the stream
     * is reconfigured only while one exists.
     */
    public void setVideoBitrateMode(int quality, boolean autoChange) {
        if (currentBitrateMode == quality) {
            return;
        }
        DecoderLog.warn("setVideoBitrateMode");
        DecoderLog.debug("PlaySDKManager setVideoBitrateMode quality:" + quality + "\t"
                + "nIsAutoChangeMode:" + autoChange);
        autoChangeMode = autoChange;
        if (playFragment != null) {
            playFragment.getDisconnectNumber();
            playFragment.getReconnectNumber();
        }

        if (player != null) {
            try {
                if (quality == PlayGrade.GRADE_LEVEL_AUTO.ordinal()) {
                    autoGrade = true;
                    quality = PlayGrade.GRADE_LEVEL_ORDINARY.ordinal();
                } else {
                    autoGrade = false;
                }
                // The auto flag goes to the player as 1 or 0, together with the session mode
                // stored at play time.
                player.setupPlay(quality, (autoChange ? 1 : 0), sessionMode);
            } catch (Exception e) {
                e.printStackTrace();
                DecoderLog.warn("setVideoBitrateMode error:" + e.getMessage());
            }
        }
    }

    /**
     * Returns before initialization completes; the result comes later through playStateListener.
     * DecoderLog is enabled only for a non-empty dataPath, and Downloader credentials are replaced
     * only for a non-empty accessToken. Listener and data path are updated even on a repeat call,
     * which then reports success at once.
     */
    public void init(Application application, String playVersion, boolean debug,
                     PlayStateListener playStateListener,
                     String accessToken, String appKey, String appSecret,
                     boolean isAltOrigin, String dataPath) {
        DecoderLog.debug("PlaySDK_VERSION :v2.1.3.20180522_shouzhu");
        DecoderLog.debug("PlaySDKManager.init");
        this.context = application.getApplicationContext();
        if (TextUtils.isEmpty(dataPath)) {
            DecoderLog.setEnabled(false);
        } else {
            DecoderLog.setEnabled(true);
        }
        this.playStateListener = playStateListener;
        PlaySdkManager.dataPath = dataPath;
        if (!TextUtils.isEmpty(accessToken)) {
            Downloader.setAppKey(appKey);
            Downloader.setAppSecret(appSecret);
            Downloader.setAccessToken(accessToken);
        }
        if (initialized) {
            DecoderLog.info("isInit = true");
            onInitDone();
            return;
        }

        // Both files live in the app-private "BriviTorSdk" directory; the zip is unpacked into
        // that same directory, where soFile is then expected.
        this.zipFile = new File(this.context.getDir("BriviTorSdk", 0).getAbsoluteFile(), "libredfinger_qn.zip");
        this.soFile = new File(this.context.getDir("BriviTorSdk", 0).getAbsoluteFile(), "libredfinger_qn.so");
        checkLib(isAltOrigin);
    }

    public void setPlayer(Player player) {
        PlaySdkManager.player = player;
    }

    public void setPlayFragment(PlayFragment playFragment) {
        this.playFragment = playFragment;
    }

    public void setRecordInfo(String userAgent, String deviceModel) {
        MediaCodecUtils.setUserAgent(userAgent);
        MediaCodecUtils.setDeviceModel(deviceModel);
    }

    /**
     * Expects result to be JSON with a string sessionId and an integer userId; padCode comes from
     * PadCodeHelper. Bad JSON or an empty padCode or sessionId gives 10000; a missing or detached
     * fragment gives 10001. Valid input saves padCode under "mPadCode" in "PADCODE" preferences
     * and creates a new Player. It then clears cached hosts and starts background host resolution,
     * and playback begins from that task's callback.
     */
    public void play(String result, PlayGrade gradeLevel, String packageName, boolean playType,
                     boolean soundEnabled, VideoCodec videoCodec, ResolutionLevel resolutionLevel,
                     int sessionSetting, int sessionMode, int streamSetting) {
        DecoderLog.debug("PlaySDKManager.play :" + packageName + "\t" + gradeLevel.ordinal() + "\t" + playType);
        DecoderLog.warn("play start:" + new Date().toString());
        if (player != null) {
            player = null;
        }
        try {
            JSONObject mJsonObject = new JSONObject(result);
            sessionId = mJsonObject.getString("sessionId");
            userId = mJsonObject.getInt("userId");
            padCode = PadCodeHelper.getInstance().getPadCode(mJsonObject);
        } catch (JSONException e) {
            if (null != playCallback) {
                playCallback.onPlayError(new PlayError(10000, "传入设备列表信息格式错误!", true, NetworkUtil.getNetworkDetail(context), 0, 0));
            }
            return;
        }

        if (null != playFragment && playFragment.isAdded()) {
            DecoderLog.warn("mSession:" + sessionId);
            DecoderLog.warn("mPadCode:" + padCode);
            DecoderLog.warn("mUserId:" + userId);
            DecoderLog.debug("padcode:" + padCode + "\t" + "session:" + sessionId
                    + "\t" + "userid:" + userId);
            if (TextUtils.isEmpty(padCode) || TextUtils.isEmpty(sessionId)) {
                if (null != playCallback) {
                    playCallback.onPlayError(new PlayError(10000, "传入设备列表信息格式错误!", true, NetworkUtil.getNetworkDetail(context), 0, 0));
                }
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("PADCODE", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("mPadCode", padCode).apply();
            player = new Player(padCode);
            resolvedHosts = null;
            HostResolveTask task = new HostResolveTask(new HostResolveTask.ResolveCallback() {
                @Override
                public void onSuccess(String v) {
                    DecoderLog.debug("HostPreResolution success!");
                    if (null != playFragment) {
                        PadCodeHelper helper = PadCodeHelper.getInstance();
                        Player.updateLoginData(userId, sessionId, padCode, helper.getOperatorId(),
                                helper.getChannelId());
                        startToPlay(v, gradeLevel, packageName, playType, soundEnabled, videoCodec, resolutionLevel,
                                sessionSetting, sessionMode, streamSetting);
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    // One specific failure message maps to 10003 and any other failure to 10000;
                    // both are dropped when no callback is set.
                    if (errorMsg.equals("域名解析异常")) {
                        DecoderLog.warn("域名解析失败");
                        if (null == playCallback) {
                            return;
                        }
                        playCallback.onPlayError(new PlayError(10003, "域名解析失败!", true, NetworkUtil.getNetworkDetail(context), 0, 0));
                    } else {
                        if (null == playCallback) {
                            return;
                        }
                        DecoderLog.warn("传入的设备信息不准确");
                        playCallback.onPlayError(new PlayError(10000, "传入设备列表信息格式错误!", true, NetworkUtil.getNetworkDetail(context), 0, 0));
                    }
                }
            });
            DecoderLog.debug("HostPreResolution start ...");
            // A fresh single-thread executor per call; shutdown right after submitting lets the
            // queued task finish and then ends the thread.
            ExecutorService resolveExecutor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(resolveExecutor, result);
            resolveExecutor.shutdown();
        } else {
            if (null != playCallback) {
                playCallback.onPlayError(new PlayError(10001, "当前页面非播放页面!", true, NetworkUtil.getNetworkDetail(context), 0, 0));
            }
        }
    }

    /**
     * currentBitrateMode records the requested ordinal before AUTO is mapped, so AUTO leaves 4
     * there while gradeLevel becomes ORDINARY; autoChange stays true only for AUTO. An empty
     * packageName reuses the previous static value. After the settings are stored, the fragment is
     * reset and the network checked, giving 10002 when there is none. Any current stream is then
     * stopped before Connect.
     */
    private void startToPlay(String resolvedHost, PlayGrade gradeLevel, String packageName, boolean playType,
                             boolean soundEnabled, VideoCodec videoCodec, ResolutionLevel resolutionLevel,
                             int sessionSetting, int sessionMode, int streamSetting) {
        DecoderLog.debug("PlaySDKManager startToPlay ...");
        DecoderLog.warn(resolvedHost);
        boolean autoChange = true;
        PlaySdkManager.currentBitrateMode = gradeLevel.ordinal();
        if (gradeLevel == PlayGrade.GRADE_LEVEL_AUTO) {
            PlaySdkManager.autoGrade = true;
            gradeLevel = PlayGrade.GRADE_LEVEL_ORDINARY;
        } else {
            PlaySdkManager.autoGrade = false;
            autoChange = false;
        }
        if ("".equals(packageName)) {
            packageName = PlaySdkManager.packageName;
        }
        DecoderLog.warn("start packageName:" + packageName);
        PlaySdkManager.gradeLevel = gradeLevel;
        PlaySdkManager.packageName = packageName;
        PlaySdkManager.autoChangeMode = autoChange;
        PlaySdkManager.playType = playType;
        PlaySdkManager.soundEnabled = soundEnabled;
        PlaySdkManager.videoCodec = videoCodec;
        PlaySdkManager.resolutionLevel = resolutionLevel;
        PlaySdkManager.sessionSetting = sessionSetting;
        PlaySdkManager.sessionMode = sessionMode;
        PlaySdkManager.streamSetting = streamSetting;
        playFragment.resetValue();
        String netWork = NetworkUtil.getNetworkDetail(this.context);
        if (netWork.equals("No network")) {
            if (null != playCallback) {
                playCallback.onPlayError(new PlayError(10002, "无可用网络", true, NetworkUtil.getNetworkDetail(context), 0, 0));
            }
            return;
        }
        playFragment.stopPlay();
        playFragment.Connect();
    }

    /**
     * Forwards to the fragment only if one is set at call time, so setPlayFragment must come first
     * for the listener to reach playback.
     */
    public void setSwitchQualityListener(SwitchQualityListener switchQualityListener) {
        DecoderLog.debug("PlaySDKManager setOnSwitchQualityListener ...");
        DecoderLog.warn("setOnSwitchQualityListener");
        this.switchQualityListener = switchQualityListener;
        if (playFragment != null) {
            playFragment.setOnSwitchQualityListener(switchQualityListener);
        }
    }

    /**
     * play and startToPlay report their own errors here too, so this should be set before play.
     */
    public void setPlayListener(PlayCallback playCallback) {
        DecoderLog.debug("PlaySDKManager setPlayListener ...");
        this.playCallback = playCallback;
        if (playFragment != null) {
            playFragment.setOnRemotePlayFailedListener(playCallback);
        }
    }

    /**
     * The static flag always changes; an existing player gets the same value whether or not a
     * fragment is set.
     */
    public void setPlayType(boolean playType) {
        DecoderLog.debug("PlaySDKManager setPlayType ...");
        PlaySdkManager.playType = playType;

        if (playFragment == null) {
            if (null == player) {
                return;
            }
            player.setPlayType(playType);
        } else {
            if (null == player) {
                return;
            }
            player.setPlayType(playType);
        }
    }

    public int sendVideo(int size, byte[] video) {
        int ret = -3;
        if (null != player) {
            ret = player.sendVideo(size, video);
        }
        return ret;
    }

    public ValueChangeListener getDeviceInfo() {
        return this.deviceInfo;
    }

    public PlayCallback getPlayListener() {
        return this.playCallback;
    }

    public Player getPlayer() {
        return player;
    }

    public SwitchQualityListener getSwitchQualityListener() {
        return this.switchQualityListener;
    }

    /**
     * Turns on MediaCodecUtils debug even when no fragment is set to record.
     */
    public void startScreenRecord() {
        if (null != playFragment) {
            playFragment.startScreenRecord();
        }
        MediaCodecUtils.setDebugEnabled(true);
    }

    /**
     * Stops the stream but keeps the Player reference, unlike destroy, so sendAudio and sendVideo
     * still reach it.
     */
    public void stopGame() {
        MediaCodecUtils.setDeviceModel(null);
        MediaCodecUtils.setDebugEnabled(false);
        if (null != player) {
            player.stop();
        }
    }

    public void stopScreenRecord() {
        MediaCodecUtils.setDebugEnabled(false);
        if (null != playFragment) {
            playFragment.stopScreenRecord();
        }
    }

}
