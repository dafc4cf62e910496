/*
 * Acquires a remote device on a background executor, sorts the result into one of three callbacks,
 * and releases the device on a new thread. connect reads the status of the returned DeviceInfo.
 * Status 0 is success, status 1 with queue info means the caller waits in a queue, and any other
 * status is a failure carrying that value. A null result fails with -1. Neither call blocks the
 * caller, and both use the application context captured at construction.
 */
package elvetia.gamebox;

import android.content.Context;

public class ConnectManager {
    private Context appContext;

    public ConnectManager(Context context) {
        // The application context is kept rather than the one passed in, so background work does
        // not hold a reference to an Activity.
        appContext = context.getApplicationContext();
    }

    public void connect(final DeviceInfo.DeviceType ownerType, final String owner, final boolean isRestart, final
    ConnectCallback callback) {
        // The request runs on the executor, so every callback method is invoked on the executor's
        // thread, not on the caller's thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = DeviceRequest.acquireDevice(appContext, owner, isRestart, ownerType);
                if (info != null && info.getStatus() == 0) {
                    // Only a successful acquisition gets the owner type set before it reaches
                    // onSuccess.
                    info.setType(ownerType.getType());
                }
                if (callback != null) {
                    if (info != null) {
                        if (info.getStatus() == 0) {
                            callback.onSuccess(info);
                        } else {
                            // Status 1 without queue info falls through to onFail(1).
                            if (info.getQueueInfo() != null && info.getStatus() == 1) {
                                callback.onQueue(info);
                            } else {
                                callback.onFail(info.getStatus());
                            }
                        }
                    } else {
                        callback.onFail(-1);
                    }
                }
            }
        });
    }

    public void disconnect(final DeviceInfo deviceInfo, final String owner) {
        if (deviceInfo != null) {
            // The disconnect result is discarded, and a null deviceInfo makes this call do
            // nothing.
            new Thread() {
                @Override
                public void run() {
                    DeviceRequest.operateDevice(appContext, "/disconnect", deviceInfo,
                            owner);
                }
            }.start();
        }
    }

    public interface ConnectCallback {
        void onSuccess(DeviceInfo deviceInfo);

        void onQueue(DeviceInfo device);

        void onFail(int reason);
    }
}
