/*
 * Binds one pad id to a set of native streaming and input calls and turns events into
 * EventListener callbacks. Each instance keeps its pad id and passes it as the first argument to
 * the native method behind each instance wrapper. The sensor, location, audio, video and
 * transparent-message wrappers first skip the call when the id is null or empty.
 * postEventFromNative posts each event as a Message to the NotifyHandler built in the constructor,
 * so the listener set by setEventHandler runs later on that handler's looper thread. The private
 * onEventII and onEventPI instead call the listener directly on the current thread. destory clears
 * both the listener and the pad id.
 */
package com.gc.brivitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DecoderLog;

public final class Player {
    public static final int CHECK_CONTROL_CONNECTFD_NOTMATCH = 12293;
    public static final int CHECK_CONTROL_CONNECT_FAILED = 12292;
    public static final int CHECK_CONTROL_CREATE_SOCKET_ERROR = 12290;
    public static final int CONTROL_SERVICE_CONNECT_FAILED = 8197;
    public static final int CONTROL_SERVICE_CONNECT_SUCCESS = 8192;
    public static final int CONTROL_SERVICE_WRONG_PAD_INFO = 8193;
    public static final int CONTROL_SERVICE_WRONG_SERVER_INFO = 8194;
    public static final int PLAYING_ALL_CONTROL_CONNECT_FAILED = 16388;
    public static final int PLAYING_SERVICE_ALREADY_PLAYING = 16387;
    public static final int PLAYING_SERVICE_INIT_ERROR = 16386;
    public static final int PLAYING_SERVICE_WRONG_PAD_INFO = 16385;
    /**
     * Play flags are single bits so they can be ORed: startPlay and setPlayType send PLAY_VIDEO |
     * PLAY_AUDIO, which is 3, or PLAY_VIDEO alone, which is 1.
     */
    public static final int PLAY_AUDIO = 2;
    public static final int PLAY_SUBTITLE = 4;
    public static final int PLAY_VIDEO = 1;
    /**
     * The SEND_* values are distinct powers of two (1, 2, 4, 8, 16), and sendKeyEvent and
     * sendPadTouchEvent forward their event-type arguments unchanged.
     */
    public static final int SEND_KEY_DOWN = 1;
    public static final int SEND_KEY_UP = 2;
    public static final int SEND_PAD_MOVE = 8;
    public static final int SEND_PAD_TOUCH_DOWN = 4;
    public static final int SEND_PAD_TOUCH_UP = 16;
    /**
     * Codes 0 to 4 select the native call in sendInputSensor, and any other value is ignored
     * there.
     */
    public static final int SENSOR_TYPE_ACCELEROMETER = 4;
    public static final int SENSOR_TYPE_ALTIMETER = 3;
    public static final int SENSOR_TYPE_GRAVITY = 0;
    public static final int SENSOR_TYPE_GYRO = 2;
    public static final int SENSOR_TYPE_MAGNETOMETER = 1;
    /**
     * Null until setEventHandler and again after destory; while null, events reaching the handler
     * are dropped and the private onEvent methods only log.
     */
    private EventListener eventHandler = null;
    /**
     * Set by the constructor and cleared to null by destory; the guarded wrappers test it with
     * TextUtils.isEmpty, which treats null and empty alike.
     */
    private String PadId = "";
    private byte[] lock = new byte[0];
    /**
     * Bound to the constructing thread's looper, or else to the main looper; when it is null,
     * postEventFromNative drops every event.
     */
    private NotifyHandler mEventNotifyHandler = null;

    public interface EventListener {
        void onEventII(int event, int arg1, int arg2);

        void onEventPI(int event, ByteBuffer data, int len);

        void onTransparentMsg(int type, String data, String serviceName);

        void onTransparentMsgFail(int code, int type, String serviceName);
    }

    /**
     * Holds an explicit Player reference, so handleMessage reads the current eventHandler at
     * delivery time, not at posting time.
     */
    private static class NotifyHandler extends Handler {
        private Player player;

        NotifyHandler(Player instance, Looper looper) {
            super(looper);
            this.player = instance;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // For a transparent message, arg1 is the type and obj must be a JSON string with
                // data and binder fields; if parsing fails or a key is missing, the stack trace is
                // printed and the listener is skipped.
                case 21553:
                    Log.d("RendfingerTest", "EVENT_CONTROL_TRANSPARENT_MSG = 21553");
                    if (this.player.eventHandler != null) {
                        try {
                            JSONObject jso = new JSONObject((String) msg.obj);
                            this.player.eventHandler.onTransparentMsg(msg.arg1, jso.getString("data"), jso.getString("binder"));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    return;
                // For a failure, arg1 becomes the code, arg2 the type and obj the service name.
                case 21554:
                    Log.d("RendfingerTest", "EVENT_CONTROL_TRANSPARENT_MSG_R = 21554");
                    if (this.player.eventHandler != null) {
                        this.player.eventHandler.onTransparentMsgFail(msg.arg1, msg.arg2, (String) msg.obj);
                        return;
                    }
                    return;
                // Every other what value is forwarded as onEventII(what, arg1, arg2), and obj is
                // discarded.
                default:
                    if (this.player.eventHandler != null) {
                        this.player.eventHandler.onEventII(msg.what, msg.arg1, msg.arg2);
                        return;
                    }
                    return;
            }
        }
    }

    public static native int connectControlTest(String str, int i);

    public static native String getErrMsg(int errCode);

    public static native void onInit(String dataPath, String str2);

    private static native int sendAudio(String padId, int codec, byte[] data);

    public static native void sendInputAccelerometer(String padId, float valueX, float valueY, float valueZ);

    public static native void sendInputAltimeter(String padId, float valueX, float valueY);

    public static native void sendInputGravity(String padId, float valueX, float valueY, float valueZ);

    public static native void sendInputGyro(String padId, float valueX, float valueY, float valueZ);

    public static native void sendInputLocation(String padId, float longitude, float latitude, float altitude, float bearing, float accuracy, float speed, float hAccuracy, float vAccuracy, String provider);

    public static native void sendInputMagnetometer(String padId, float valueX, float valueY, float valueZ);

    private static native int sendVideo(String padId, int codec, byte[] data);

    public static native void setBitrate(String padId, int bitrate);

    public static native void setEncodeType(String padId, int encodeType);

    public static native void setResolutionlevel(String padId, int resolutionLevel);

    public static native void showLog(String str);

    public static native int telnet(String str, int i);

    public static native void updateLoginData(int userId, String sessionId, String padId, String operatorId, int channelId);

    public static native int updatePadList(String str);

    public native void getIFrame(String padId);

    private native int play(String padId, String packageName, int quality, int autoChange, int playType, int audioCtlFlags, int videoCodec, int bitrate, int resolutionLevel, int fps, int fpsLevel, int i10);

    private native void sendCharEvent(String padId, int i, String str2, int i2);

    private native void sendKeyEvent(String padId, int eventType, int keycode);

    private native void sendPadTouchEvent(String padId, int subcode, int cnt, int[] ids, int[] types, float[] points);

    private native void setPlayType(String padId, int playType);

    private native void setupPlay(String padId, int quality, int autoChange, int sessionMode);

    private synchronized native void stop(String padId);

    /**
     * Casts the opaque reference back to Player and queues the event on its handler. A null
     * reference or a missing handler drops the event silently. Because the event is posted rather
     * than called, the listener runs on the handler's looper thread, even when this method runs on
     * another thread.
     */
    private static void postEventFromNative(Object padmgr_ref, int what, int arg1, int arg2, Object obj) {
        Player player = (Player) padmgr_ref;
        if (player != null && player.mEventNotifyHandler != null) {
            Message m = player.mEventNotifyHandler.obtainMessage(what, arg1, arg2, obj);
            player.mEventNotifyHandler.sendMessage(m);
        }
    }

    public static native void sendTransparentMsg(String padId, int type, String data, String binder);

    public static native void RequestControlGrant(String PadId, boolean on_off);

    public Player(String padId) {
        // Looper.myLooper is null on a thread without a message loop, and then events go to the
        // main looper instead.
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            this.mEventNotifyHandler = new NotifyHandler(this, myLooper);
        } else if ((myLooper = Looper.getMainLooper()) != null) {
            this.mEventNotifyHandler = new NotifyHandler(this, myLooper);
        } else {
            this.mEventNotifyHandler = null;
        }
        this.PadId = padId;
    }

    public void setPadResolutionLevel(int value) {
        setResolutionlevel(this.PadId, value);
    }

    public void setPadEncodeType(int value) {
        setEncodeType(this.PadId, value);
    }

    public void setPadBitrate(int bitrate) {
        setBitrate(this.PadId, bitrate);
    }

    /**
     * Only logs when no listener is set, and does nothing when one is.
     */
    private void onEvent(int padId) {
        if (this.eventHandler == null) {
            DecoderLog.debug("Must call setEventHandler first.");
        }
    }

    /**
     * Calls the listener synchronously on the current thread; the first int reaches it as the
     * event argument.
     */
    private void onEventII(int padId, int code, int subcode) {
        if (this.eventHandler == null) {
            DecoderLog.debug("Must call setEventHandler first.");
        } else {
            this.eventHandler.onEventII(padId, code, subcode);
        }
    }

    private void onEventPI(int padId, ByteBuffer code, int subcode) {
        if (this.eventHandler == null) {
            DecoderLog.debug("Must call setEventHandler first.");
        } else {
            this.eventHandler.onEventPI(padId, code, subcode);
        }
    }

    public void setEventHandler(EventListener eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Returns the native play result, with -1 mapped to 10005. For example, playAudio=true and
     * hasAudioCtl=false call play with playType 3 and audioCtlFlags 65792, and the trailing
     * argument is always 1.
     */
    public int startPlay(int quality, int autoChange, String packageName, boolean playAudio, boolean hasAudioCtl, int videoCodec, int bitrate, int resolutionLevel, int fps, int fpsLevel) {
        int playType;
        int audioCtlFlags;
        int resultCode;
        if (playAudio) {
            playType = PLAY_VIDEO | PLAY_AUDIO;
        } else {
            playType = PLAY_VIDEO;
        }
        if (hasAudioCtl) {
            // hasAudioCtl only chooses between these two fixed values for audioCtlFlags.
            audioCtlFlags = 65793;
        } else {
            audioCtlFlags = 65792;
        }
        DecoderLog.info("isHardEncode:" + videoCodec + " bitrate=" + bitrate + " resolutionLevel=" + resolutionLevel + " fps=" + fps);
        int nativeResult = play(this.PadId, packageName, quality, autoChange, playType, audioCtlFlags, videoCodec, bitrate, resolutionLevel, fps, fpsLevel, 1);
        // Any other value, including other negatives, is returned as is.
        if (nativeResult == -1) {
            resultCode = 10005;
        } else {
            resultCode = nativeResult;
        }
        return resultCode;
    }

    public void setupPlay(int quality, int autoChange, int sessionMode) {
        DecoderLog.debug("frameCount:" + sessionMode);
        setupPlay(this.PadId, quality, autoChange, sessionMode);
    }

    public void setPlayType(boolean playAudio) {
        int playType;
        if (playAudio) {
            playType = PLAY_VIDEO | PLAY_AUDIO;
        } else {
            playType = PLAY_VIDEO;
        }
        DecoderLog.debug(this.PadId + ":" + playAudio);
        setPlayType(this.PadId, playType);
    }

    /**
     * Has no pad-id guard, so after destory the native call receives a null pad id;
     * sendPadTouchEvent behaves the same.
     */
    public void sendKeyEvent(int eventType, int keycode) {
        sendKeyEvent(this.PadId, eventType, keycode);
    }

    /**
     * Does nothing when the pad id is null or empty, and no failure reaches the caller.
     */
    public void sendTransparentMessage(int type, String data, String binder) {
        if (!TextUtils.isEmpty(this.PadId)) {
            sendTransparentMsg(this.PadId, type, data, binder);
        }
    }

    public void sendPadTouchEvent(int subcode, int cnt, int[] ids, int[] types, float[] points) {
        sendPadTouchEvent(this.PadId, subcode, cnt, ids, types, points);
    }

    /**
     * Unknown types and a null or empty pad id are ignored without feedback.
     */
    public void sendInputSensor(int eventType, float valueX, float valueY, float valueZ) {
        if (!TextUtils.isEmpty(this.PadId)) {
            switch (eventType) {
                case SENSOR_TYPE_GRAVITY:
                    sendInputGravity(this.PadId, valueX, valueY, valueZ);
                    return;
                case SENSOR_TYPE_MAGNETOMETER:
                    sendInputMagnetometer(this.PadId, valueX, valueY, valueZ);
                    return;
                case SENSOR_TYPE_GYRO:
                    sendInputGyro(this.PadId, valueX, valueY, valueZ);
                    return;
                // The altimeter call takes only two values, so valueZ is dropped.
                case SENSOR_TYPE_ALTIMETER:
                    sendInputAltimeter(this.PadId, valueX, valueY);
                    return;
                case SENSOR_TYPE_ACCELEROMETER:
                    sendInputAccelerometer(this.PadId, valueX, valueY, valueZ);
                    return;
                default:
                    return;
            }
        }
    }

    public void sendInputLocation(float longitude, float latitude, float altitude, float bearing, float accuracy, float speed, float hAccuracy, float vAccuracy, String provider) {
        if (!TextUtils.isEmpty(this.PadId)) {
            sendInputLocation(this.PadId, longitude, latitude, altitude, bearing, accuracy, speed, hAccuracy, vAccuracy, provider);
        }
    }

    /**
     * Returns -2 without calling native when the pad id is null or empty; otherwise it returns the
     * native result.
     */
    public int sendVideo(int codec, byte[] data) {
        if (TextUtils.isEmpty(this.PadId)) {
            return -2;
        }
        return sendVideo(this.PadId, codec, data);
    }

    /**
     * Follows the same -2 rule as sendVideo.
     */
    public int sendAudio(int codec, byte[] data) {
        if (TextUtils.isEmpty(this.PadId)) {
            return -2;
        }
        return sendAudio(this.PadId, codec, data);
    }

    public int setVideoRatio(float aspectRatio) {
        if (TextUtils.isEmpty(this.PadId)) {
            return -2;
        }
        return -2;
    }

    /**
     * Has no guard either: after destory this passes null to the native stop.
     */
    public void stop() {
        stop(this.PadId);
    }

    public void getIFrame() {
        getIFrame(this.PadId);
    }

    public String getErrorMsg(int errCode) {
        return getErrMsg(errCode);
    }

    /**
     * Clears the listener and the pad id but keeps the handler, so events posted afterwards still
     * reach handleMessage and find no listener.
     */
    public void destory() {
        this.eventHandler = null;
        this.PadId = null;
    }
}
