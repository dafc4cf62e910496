/*
 * Fluent permission request that stores permissions and a listener, then hands itself to
 * PermissionActivity as its result listener. Permissions must be set before start, because start
 * passes the array straight on.
 */
package com.zensavan.andpermission.request;

import com.zensavan.andpermission.PermissionActivity;
import com.zensavan.andpermission.Request2;
import com.zensavan.andpermission.bridge.PermissionBridge;
import com.zensavan.andpermission.handler.MainThreadHandler;

public class PermissionRequest implements PermissionActivity.PermissionResultListener, Request2 {
    private static final MainThreadHandler handler = new MainThreadHandler();
    private        PermissionBridge       bridge;
    private        String[]               permissions;
    private        Request2.ActionListener callback;

    public PermissionRequest(PermissionBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Request2 setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    @Override
    public Request2 setListener(Request2.ActionListener listener) {
        this.callback = listener;
        return this;
    }

    @Override
    public void start() {
        PermissionActivity.requestPermission(bridge.getContext(), permissions, this);
    }

    @Override
    public void onPermissionResult() {
        // The listener is read only when this task runs 100 ms later, so one set after start still
        // fires, and a null one is skipped; onAction carries no grant data.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAction();
                }
            }
        }, 100);
    }
}
