/*
 * Runs one streamed play session on a granted device, from queue wait through SDK start, play and
 * teardown, and passes SDK events to the listeners the host registers. startGame initialises the
 * play SDK. On success it posts CALL_INIT to a main-looper handler, and doInit attaches a
 * PlayFragment and then posts CALL_START, which calls play with the device's JSON. stopGame posts
 * CALL_RELEASE, which runs doRelease. While waitingInQueue is set, startGame refuses and doRelease
 * skips the teardown. onQueueQueryResult clears that flag and swaps in the granted device. A Timer
 * created in doInit stops play at the deadline and drives countdown ticks.
 */
package elvetia.gamebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.QueueRankInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameDeviceControl extends DeviceControl {
    /**
     * Set at construction, so the stop deadline and the countdown both measure play time from when
     * this object was built, not from when play began.
     */
    private long startTime;
    private int orientation;
    /**
     * Becomes true at the first start result. It decides which report code onPlayError uses and
     * keeps onDataChanged from signalling a start twice.
     */
    private boolean playStarted = false;
    private GameParams gameParams;
    /**
     * Replaced by the granted device in onQueueQueryResult. The token and the play JSON always
     * come from the current device.
     */
    private DeviceInfo connectInfo;
    private ConnectManager connectManager;
    /**
     * Exists only after doInit has run. It carries both the end-of-play task and the countdown
     * ticks, so cancelling it ends both.
     */
    private Timer timer;
    private Context context;
    private Activity activity;
    private int containerId;
    private APICallback<String> startCallback;
    private SdkEventListener sdkListener;
    private TokenManager tokenManager;
    /**
     * Volatile because initSdk writes it and the SDK's onConnected callback reads it to report the
     * time to first connection.
     */
    private volatile long initStartTime;
    private DataTransferListener dataTransferListener;
    private PlayListener playListener;
    /**
     * Number of seconds before the end at which countdown ticks start to be delivered. A value of
     * 0 or less delivers every tick.
     */
    private int countDownThreshold = 0;
    private TimeCountDownListener countDownListener;
    private PlayFragment playFragment;
    private ElapsedTimer elapsedTimer;
    private SensorSamplerListener sensorSamplerListener;
    private DelayRecorder delayRecorder;
    /**
     * Set once doRelease has run; isReleased and startScreenRecord read it.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Guarded by its own monitor. Registration, notification and clearing all synchronize on this
     * list.
     */
    private final List<APICallback<QueueRankInfo>> queueCallbacks = new ArrayList<APICallback<QueueRankInfo>>();
    /**
     * Volatile so a change made in onQueueQueryResult is visible to startGame and doRelease when
     * they run on another thread.
     */
    private volatile boolean waitingInQueue = false;

    public GameDeviceControl(Context context, GameParams gameParams, DeviceInfo deviceInfo, boolean waitingInQueue) {
        super(gameParams.getGameId());
        this.context = context;
        connectInfo = deviceInfo;

        startTime = System.currentTimeMillis();
        this.gameParams = gameParams;
        connectManager = new ConnectManager(this.context);
        // initToken reads connectInfo, so it must run after connectInfo is assigned, and
        // deviceInfo must be non-null.
        initToken();
        this.waitingInQueue = waitingInQueue;
    }

    /**
     * Builds a new TokenManager from the current user id and device token. It is called again
     * after a queue grant so the token follows the new device.
     */
    private void initToken() {
        tokenManager = new TokenManager();
        tokenManager.setUserId(gameParams.getUserId());
        tokenManager.setDeviceToken(connectInfo.getDeviceToken());
    }

    /**
     * Runs on the main thread through CALL_INIT, only after the SDK reports a successful init.
     */
    private void doInit() {
        if (DebugConfig.enabled) {
            Logger.info("DeviceControl", "DeviceControl doInit");
        }
        delayRecorder = new DelayRecorder();
        playFragment = new PlayFragment();
        sdkListener = new SdkEventListener();
        PlaySdkManager.getInstance().setPlayListener(sdkListener);
        PlaySdkManager.getInstance().setPlayType(true);
        // The same SdkEventListener instance serves as both the play listener and the
        // quality-switch listener.
        PlaySdkManager.getInstance().setSwitchQualityListener(sdkListener);
        // If the activity is gone, no fragment is added and CALL_START is never posted, so play
        // never starts, but the stop timer below is still scheduled.
        if (activity != null && !activity.isFinishing()) {
            activity.getFragmentManager().beginTransaction().add(containerId, playFragment).commitAllowingStateLoss();
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Mock info is sent on the executor before CALL_START is posted, so this
                    // request is issued before play is requested. An empty map skips the request.
                    Map<String, String> deviceMockInfo = GameBoxManager.getInstance(context).getDeviceMockInfo();
                    if (!deviceMockInfo.isEmpty()) {
                        DeviceRequest.mockDeviceInfo(context, connectInfo.getDeviceId(), deviceMockInfo);
                    }
                    handler.sendEmptyMessage(2);
                }
            });

        }
        timer = new Timer();
        // Worked example: with playTimeSeconds 600 and startTime T, the deadline is T + 600000 ms.
        // If that moment has already passed, Timer runs the task at once.
        long endtime = startTime + gameParams.getPlayTimeSeconds() * 1000;
        if (DebugConfig.enabled) {
            Logger.info("DeviceControl", "DeviceControl scheduleTimer endTime = " + new Date(endtime).toString());
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Cancelling the timer here also ends any countdown
                // ticks scheduled on it.
                PlaySdkManager.getInstance().stopGame();
                timer.cancel();
            }
        }, new Date(endtime));
    }

    /**
     * Runs on the main thread through CALL_RELEASE, which stopGame posts.
     */
    private void doRelease() {
        if (DebugConfig.enabled) {
            Logger.info("DeviceControl", "DeviceControl doRelease");
        }
        // While still queued, startGame has refused, so this object started no SDK session,
        // connection or timer. In that case only the listener clearing and the release callback
        // below run.
        if (!waitingInQueue) {
            activity = null;
            PlaySdkManager.getInstance().destroy();
            if (connectManager != null && connectInfo != null && gameParams != null) {
                connectManager.disconnect(connectInfo, String.valueOf(gameParams.getUserId()));
            }

            if (timer != null) {
                timer.cancel();
            }
            if (delayRecorder != null) {
                delayRecorder.stop();
                List<Pair<Long, Integer>> delayList = delayRecorder.getDelayList();
                // The delay list is passed to reportDelayList with 600 as the maximum report
                // length.
                Logger.info("DeviceControl", String.format("tryCleanUp() delayListSize = %d, maxReportLen = %d", delayList.size(), 600));
                if (!delayList.isEmpty()) {
                    ReportSender.reportDelayList(context, "grdl", gameParams.getGameId(), delayList, 600);
                }
            }
        }
        dataTransferListener = null;
        countDownListener = null;
        sdkListener = null;
        // released is set before startCallback fires, so the callback already sees isReleased()
        // return true.
        released.set(true);
        if (startCallback != null) {
            // The pending start caller is told of the release with code 1011, and the reference is
            // then dropped.
            startCallback.onAPICallback("Release Success", 1011);
            startCallback = null;
        }

    }

    @Override
    protected GameParams getGameParams() {
        return gameParams;
    }

    @Override
    protected DeviceInfo getDeviceInfo() {
        return connectInfo;
    }

    @Override
    public String getDeviceToken() {
        return TokenManager.getDeviceToken(tokenManager);
    }

    @Override
    public boolean isReleased() {
        return released.get();
    }

    @Override
    public void registerDataTransferListener(DataTransferListener listener) {
        dataTransferListener = listener;
    }

    @Override
    public void registerQueueCallback(APICallback<QueueRankInfo> callback) {
        synchronized (queueCallbacks) {
            if (callback != null) {
                // Duplicates are detected by identity, not by equals, and a null callback is
                // ignored, so each callback object is held at most once.
                boolean registered = false;
                for (APICallback<QueueRankInfo> item : queueCallbacks) {
                    if (item == callback) {
                        registered = true;
                        break;
                    }
                }

                if (!registered) {
                    queueCallbacks.add(callback);
                }
            }
        }
    }
    
    @Override
    public void registerSensorSamplerListener(SensorSamplerListener listener) {
            sensorSamplerListener =listener;
    }

    @Override
    public void sendMessageToDevice(Map<String, String> keyValues) {
        // The game id serves both as the message identity and as the key for the service
        // component. The other overload lets the caller choose the identity.
        String msg = MessageCodec.buildMessage(String.valueOf(gameParams.getGameId()), ActionType.CUSTOM_DATA, keyValues);
        PlaySdkManager.getInstance().sendTransparentMsg(1, msg, MessageCodec.getServiceComponent(String.valueOf(gameParams.getGameId())));
    }

    @Override
    public void sendMessageToDevice(String msgIdentity, Map<String, String> keyValues) {
        String msg = MessageCodec.buildMessage(msgIdentity, ActionType.CUSTOM_DATA, keyValues);
        PlaySdkManager.getInstance().sendTransparentMsg(1, msg, MessageCodec.getServiceComponent(msgIdentity));
    }

    @Override
    public void sendSensorInputData(int type, int timestamp, float... values) {
        // Types 202 to 205 and 213 need exactly three values, and type 201 needs eight. Any other
        // type, or a wrong value count, is dropped silently.
        switch (type) {
            case 202:
            case 203:
            case 204:
            case 205:
            case 213:
                if (values.length == 3) {
                    PlaySdkManager.getInstance().sendInputSensor(timestamp, values[0], values[1], values[2]);
                }
                break;
            case 201:
                if (values.length == 8) {
                    // The eight values are passed in order, with the current wall-clock
                    // milliseconds as a string. The timestamp argument is not used for this type.
                    PlaySdkManager.getInstance().sendInputLocation(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], String.valueOf(System.currentTimeMillis()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void sendSensorInputData(int type, int timestamp, byte[] data) {
        // Type 211 goes to the audio channel and type 212 to video; every other type is ignored.
        switch (type) {
            case 211:
                PlaySdkManager.getInstance().sendAudio(timestamp, data);
                break;
            case 212:
                PlaySdkManager.getInstance().sendVideo(timestamp, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void setAudioSwitch(boolean enable) {
        // This uses the same setPlayType call that doInit makes with true, so a value set before
        // doInit runs is overwritten.
        PlaySdkManager.getInstance().setPlayType(enable);
    }

    @Override
    public void setNoOpsTimeout(long maxTimeout, long waitTimeout) {
        // Both timeouts must be positive. Otherwise the call is ignored and setTimeouts is not
        // called.
        if (maxTimeout > 0 && waitTimeout > 0) {
            PlaySdkManager.getInstance().setTimeouts(maxTimeout, waitTimeout);
        }
    }

    @Override
    public void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    @Override
    public void setTimeCountDownListener(int thresHoldSeconds, TimeCountDownListener listener) {
        countDownListener = listener;
        countDownThreshold = thresHoldSeconds;
        // startCountDownTimer schedules ticks only if the timer exists, so this must be called
        // after doInit or no ticks are delivered. Each call adds another one-second task.
        startCountDownTimer();
    }

    @Override
    public void setVideoOrientation(int orientation) {
        // This value is only applied when CALL_START runs, so it must be set before play begins.
        this.orientation = orientation;
    }

    @Override
    public void startGame(Activity activity, int containerId, APICallback<String> callback) {
        // While queued, the call is rejected with -1008 and none of the arguments are kept.
        // callback must be non-null here.
        if (waitingInQueue) {
            callback.onAPICallback("waiting device queue", -1008);
            return;
        }

        this.activity = activity;
        this.containerId = containerId;
        startCallback = callback;
        // This field times from startGame onward, and the SDK log lines print it as the time used.
        elapsedTimer = new ElapsedTimer();
        initSdk();
    }

    @Override
    public void startScreenRecord(String dir, String fileName) {
        if (!isReleased()) {
            PlaySdkManager.getInstance().setRecordInfo(dir, fileName);
            PlaySdkManager.getInstance().startScreenRecord();
        }
    }

    @Override
    public void stopGame() {
        if (elapsedTimer != null) {
            // Duration is reported only if startGame got past the queue check. The release itself
            // is always posted to the main thread.
            ReportSender.reportDuration(context, "grt", gameParams.getGameId(), elapsedTimer.elapsedMs());
        }
        handler.sendEmptyMessage(3);
    }

    @Override
    public void stopScreenRecord() {
        PlaySdkManager.getInstance().stopScreenRecord();
    }

    @Override
    public void switchQuality(String quality) {
        // quality must exactly name a PlayGrade constant, and its ordinal is passed on as the
        // bitrate mode. An unknown or null name makes valueOf throw.
        PlaySdkManager.getInstance().setVideoBitrateMode(PlaySdkManager.PlayGrade.valueOf(quality).ordinal(), false);
    }

    private void initSdk() {
        // This local timer shadows the field and measures only SDK initialisation for the two log
        // lines below.
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        if (DebugConfig.enabled) {
            Logger.info("DeviceControl", "initSDK() ");
        }
        initStartTime = System.currentTimeMillis();
        String logFilePath = GameBoxManager.getInstance(context).getLogFilePath();
        // The context is cast to Application, so the Context given to the constructor must be an
        // Application, or this throws ClassCastException.
        PlaySdkManager.getInstance().init((Application) context, "Baidu", DebugConfig.enabled,
                new PlayStateListener() {
                    @Override
                    public void onInitFail(int code, String message) {
                        if (DebugConfig.enabled) {
                            Logger.info("DeviceControl", String.format("initSDK() fail! code = %d, msg = %s, timeUsed = %s", code, message, elapsedTimer));
                        }
                        // startGame sets startCallback before calling initSdk, so it is non-null
                        // here.
                        startCallback.onAPICallback("SDK init failed", -1006);
                    }

                    @Override
                    public void onInitSuccess() {
                        if (DebugConfig.enabled) {
                            Logger.info("DeviceControl", "initSDK() success! timeUsed = " + elapsedTimer);
                        }
                        // On success, control moves to the main thread through CALL_INIT instead
                        // of calling doInit from the SDK's callback.
                        handler.sendEmptyMessage(1);
                    }
                }, "https://api.example", SdkConfig.accessToken, SdkConfig.deviceId, false, TextUtils.isEmpty(logFilePath) ? null : logFilePath);
    }

    private void updateCountDown() {
        // Worked example: with 600 s of play started 590000 ms ago, timeout is 10000. With a
        // threshold of 30, 10000 is at most 30000, so countDown(10) is sent; with 40 s left,
        // nothing is sent. Once the deadline has passed, the count goes negative.
        long timeout = gameParams.getPlayTimeSeconds() * 1000 - (System.currentTimeMillis() - startTime);
        if (timeout <= countDownThreshold * 1000L || countDownThreshold <= 0) {
            if (countDownListener != null) {
                countDownListener.countDown((int) (timeout / 1000));
            }
        }

    }

    private void startCountDownTimer() {
        if (timer != null) {
            // Ticks every 1000 ms starting at once. Each tick posts to the main-thread handler, so
            // updateCountDown runs on the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(CALL_UPDATE_TIMER);
                }

            }, 0, 1000);
        }
    }

    @Override
    public void onQueueQueryResult(QueueManager.QueueStatus msgStatus, QueueManager.QueueOperateType operateType) {
        // While queuing, each update is mapped to a code by its operate type: interval updates
        // give 1004, before acceleration 1005 and after acceleration 1006. Any other operate type
        // notifies nothing.
        if (msgStatus == QueueManager.QueueStatus.MSG_QUEUE_IS_QUEUING) {
            RankInfo rankInfo = QueueManager.getInstance().getQueueInfo();
            if (rankInfo == null) {
                // Without rank info there is nothing to report, so the update is dropped.
                return;
            }

            QueueRankInfo queueRankInfo = new QueueRankInfo();
            queueRankInfo.gameInfo = gameParams.getGameInfo();
            queueRankInfo.queueRanking = rankInfo.queueRanking;
            queueRankInfo.queueWaitTime = rankInfo.queueWaitTime;
            if (operateType == QueueManager.QueueOperateType.INTERVAL_UPDATE) {
                if (DebugConfig.enabled) {
                    Logger.info("DeviceControl", "onQueueQueryResult interval update: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1004);
            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_BEFORE) {
                if (DebugConfig.enabled) {
                    Logger.info("DeviceControl", "onQueueQueryResult accelerate before: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1005);
            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_AFTER) {
                if (DebugConfig.enabled) {
                    Logger.info("DeviceControl", "onQueueQueryResult accelerate after: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1006);
            }
        } else if (msgStatus == QueueManager.QueueStatus.MSG_QUEUE_HAS_DEVICE) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onQueueQueryResult has device");
            }
            DeviceInfo deviceInfo = QueueManager.getInstance().getDeviceInfo();
            if (deviceInfo != null) {
                // Switch to the granted device, its play time and its token. Clearing
                // waitingInQueue lets startGame and doRelease do real work.
                connectInfo = deviceInfo;
                gameParams = new GameParams(gameParams.getGameInfo(), gameParams.getUserId(),
                        deviceInfo.getTotalTime() - deviceInfo.getUsedTime());
                waitingInQueue = false;
                initToken();
                // A granted device is reported with 1007. If the queue has no device info to hand
                // over, 1009 is reported instead.
                notifyQueueQueryCallback((QueueRankInfo) null, 1007);
            } else {
                notifyQueueQueryCallback((QueueRankInfo) null, 1009);
            }

            // Terminal statuses notify once and then drop all callbacks, so a caller that wants
            // later queue updates must register again.
            synchronized (queueCallbacks) {
                queueCallbacks.clear();
            }
        } else if (msgStatus == QueueManager.QueueStatus.MSG_QUEUE_NO_QUEUE) {
            // A missing queue is reported with 1010, after which all callbacks are dropped.
            notifyQueueQueryCallback((QueueRankInfo) null, 1010);
            synchronized (queueCallbacks) {
                queueCallbacks.clear();
            }
        } else if (msgStatus == QueueManager.QueueStatus.MSG_QUEUE_EXIT_SUCCESS) {
            // A successful queue exit is reported with 1008, after which all callbacks are
            // dropped.
            notifyQueueQueryCallback((QueueRankInfo) null, 1008);
            synchronized (queueCallbacks) {
                queueCallbacks.clear();
            }
        }

    }

    private void notifyQueueQueryCallback(QueueRankInfo rankInfo, int operateType) {
        if (DebugConfig.enabled) {
            Logger.info("DeviceControl", "notifyQueueQueryCallback rankInfo: " + rankInfo + ", QueueOperateType: " + operateType);
        }

        synchronized (queueCallbacks) {
            // Callbacks run while the queueCallbacks lock is held, so another thread calling
            // registerQueueCallback waits until every callback has returned.
            for (int i = 0; i < queueCallbacks.size(); i++) {
                APICallback<QueueRankInfo> item = queueCallbacks.get(i);
                if (item != null) {
                    item.onAPICallback(rankInfo, operateType);
                } else {
                    queueCallbacks.remove(queueCallbacks.get(i));
                }
            }
        }
    }

    private void notifyStartResult(String message, int statusCode) {
        ReportSender.reportEvent(context, "game", "prgc", gameParams.getGameId());
        // playStarted is set before the callback, so onDataChanged sends no second start result
        // and later play errors use the playback report code.
        playStarted = true;
        // Starting the recorder here means ping samples are kept only from the first start result
        // onward.
        delayRecorder.start();
        startCallback.onAPICallback(message, statusCode);
    }

    /**
     * Receives play SDK and quality-switch events. Resolution, encode, quality, IDR, fps and
     * bitrate changes are only logged. Screen, message, error, sensor, connection, ping and
     * timeout events are passed to the host's listeners or to the start callback.
     */
    private class SdkEventListener implements PlayCallback, SwitchQualityListener {

        @Override
        public void onResolutionChanged(int width, int height) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onResolutionChange: i = " + width + ", i1 = " + height);
            }
        }

        @Override
        public void onEncodeChanged(int encode) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onEncodeChange: i = " + encode);
            }
        }

        @Override
        public void onQualityChanged(int quality) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "BriviTorSDKListener onQualityChange quality = " + quality);
            }
        }

        @Override
        public void onMaxIdrChanged(int idr) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onMaxIdrChange: i = " + idr);
            }
        }

        @Override
        public void onFpsChanged(int fps) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onFPSChange: i = " + fps);
            }
        }

        @Override

        public void onBitrateChanged(int bitrate) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "onBitrateChange: i = " + bitrate);
            }
        }

        @Override
        public void onScreenChange(int screenDirect) {
            if (playListener != null) {
                playListener.onScreenChange(screenDirect);
            }
        }

        @Override
        public void onTransparentMsg(int type, String data, String service) {
            // Only type 2 messages are decoded; other types are ignored.
            if (type == 2) {
                Map<String, String> keyValues = MessageCodec.parseMessage(data);
                if (DebugConfig.enabled) {
                    Logger.info("DeviceControl", String.format("onTransparentMsgSuccess: type = %d data = %s  service = %s ", type, keyValues.toString(), service));
                }
                String actionString = keyValues.get("action");
                if (!TextUtils.isEmpty(actionString)) {
                    try {
                        // An action string that names no ActionType makes valueOf throw, and the
                        // catch below swallows it. Only CUSTOM_DATA reaches the data listener,
                        // which receives the full decoded map.
                        ActionType action = ActionType.valueOf(actionString);
                        switch (action) {
                            case CUSTOM_DATA:
                                if (dataTransferListener != null) {
                                    dataTransferListener.onReceiveData(keyValues);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        @Override
        public void onErrorDetail(int errorCode, int eventType, String detail) {
            if (dataTransferListener != null) {
                // Every error detail reaches the data listener as a send failure, carrying only
                // the error code.
                dataTransferListener.onSendFailed(errorCode);
            }

        }

        @Override
        public void onFrameRateChanged(int type, int data) {

        }

        @Override
        public void onPlayError(PlayError errorinfo) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl",
                        "BriviTorSDKListener onPlayFailed errinfo = " + errorinfo.toString() + ", " +
                                "timeused = " + elapsedTimer);
            }
            // The report code depends on playStarted: prgpb after the first start result, prgcf
            // before it.
            if (playStarted) {
                ReportSender.reportPlayError(context, "game", "prgpb",
                        gameParams.getGameId(), connectInfo.getDeviceId(), errorinfo);
            } else {
                ReportSender.reportPlayError(context, "game", "prgcf",
                        gameParams.getGameId(), connectInfo.getDeviceId(), errorinfo);
            }
            // Play errors are also delivered through the start callback, whether or not play had
            // started.
            startCallback.onAPICallback(errorinfo.getErrorMessage(), errorinfo.getErrorCode());
        }

                  @Override
        public void onSensorInput(int type, int timestamp) {
            Logger.info("DeviceControl" , "onSensorInput = " + type + "  state = " + timestamp);
            if(sensorSamplerListener != null){
                // Passed unchanged to the registered sampler listener, if there is one.
                sensorSamplerListener.onSensorSamper(type , timestamp);
            }
        }

        @Override
        public void onDataChanged(String msg, int type) {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "BriviTorSDKListener onConnectSuccess msg = " + msg + "  type = " + type + ", " +
                        "timeused = " + elapsedTimer);
            }
            // A type 1 data change counts as a start result, with code 1002, only if no start
            // result has been sent yet.
            if (!playStarted && type == 1) {
                notifyStartResult(msg, 1002);
            }
        }

        @Override
        public void onConnected() {
            if (DebugConfig.enabled) {
                Logger.info("DeviceControl", "BriviTorSDKListener onReceiverBuffer, timeused = " + elapsedTimer);
            }
            // Unlike onDataChanged, this does not check playStarted, so it sends 1001 even after a
            // 1002 start result. It then reports the time since initSdk began.
            notifyStartResult("Play Success", 1001);
            ReportSender.reportDuration(context, "grtt", gameParams.getGameId(), System.currentTimeMillis() - initStartTime);
        }

        @Override
        public void onStatusChanged(final int ping) {
            // Runs on the UI thread. The ping is recorded only when a play listener is set and the
            // recorder has started.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        if (delayRecorder != null && delayRecorder.isStarted()) {
                            delayRecorder.addDelay(ping);
                        }
                        playListener.onPingUpdate(ping);
                    }
                }
            });
        }

        @Override
        public void onTimeUpdate(final int eventType, final long time) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If onNoOpsTimeout returns false, the activity is finished. If it returns
                    // true, or no listener is set, play continues.
                    if (playListener != null && !playListener.onNoOpsTimeout(eventType, time)) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                }
            });
        }

    }

    private static final int CALL_INIT = 1;
    private static final int CALL_START = 2;
    private static final int CALL_RELEASE = 3;
    private static final int CALL_UPDATE_TIMER = 4;
    /**
     * Bound to the main looper, so init, play start, release and countdown ticks all run on the
     * main thread, whichever thread posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALL_INIT:
                    doInit();
                    break;
                case CALL_START:
                    // Orientation is applied just before play, so the last setVideoOrientation
                    // value before CALL_START is the one used.
                    PlaySdkManager.getInstance().setOrientation(orientation);
                    PlaySdkManager.getInstance().play(connectInfo.toPlayJson(), PlaySdkManager.gradeLevel, gameParams.getGameInfo().pkgName,
                            PlaySdkManager.playType, PlaySdkManager.soundEnabled, PlaySdkManager.videoCodec, PlaySdkManager.resolutionLevel,
                            PlaySdkManager.sessionSetting, PlaySdkManager.sessionMode, PlaySdkManager.streamSetting);
                    break;
                case CALL_RELEASE:
                    doRelease();
                    break;
                case CALL_UPDATE_TIMER:
                    updateCountDown();
                    break;
                default:
                    break;
            }
        }
    };
}
