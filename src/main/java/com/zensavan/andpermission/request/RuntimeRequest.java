/*
 * Works as a builder: permission, onGranted and onDenied only store state, and start runs the
 * request. start checks the permissions first. Both paths end in dispatch, which checks each
 * permission again so the callbacks reflect the state after any prompt. setting() branches into a
 * SettingRequest, which only opens the settings page and reports the user's return.
 */
package com.zensavan.andpermission.request;

import com.zensavan.andpermission.Action;
import com.zensavan.andpermission.AndPermission;
import com.zensavan.andpermission.PermissionActivity;
import com.zensavan.andpermission.bridge.PermissionBridge;
import com.zensavan.andpermission.handler.MainThreadHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests runtime permissions: permissions already held go straight to onGranted; otherwise the
 * system prompt is shown and the result goes to onGranted (all held) or onDenied (the ones still
 * missing).
 */
public class RuntimeRequest {
    /**
     * Static, so one handler serves every request.
     */
    private static final MainThreadHandler handler = new MainThreadHandler();
    private final PermissionBridge bridge;
    /**
     * With no permissions set, dispatch finds nothing missing and calls onGranted with an empty
     * list.
     */
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    public RuntimeRequest(PermissionBridge bridge) {
        this.bridge = bridge;
    }

    public RuntimeRequest permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public RuntimeRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public RuntimeRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public SettingRequest setting() {
        return new SettingRequest(bridge);
    }

    public void start() {
        if (AndPermission.hasPermission(bridge.getContext(), permissions)) {
            // Posted with zero delay, so onGranted runs after start() returns rather than inside
            // it.
            handler.postDelayed(this::dispatch, 0);
            return;
        }
        // dispatch is the listener here, so it runs whatever the user chose in the prompt.
        new PermissionRequest(bridge).setPermissions(permissions).setListener(this::dispatch).start();
    }

    private void dispatch() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!AndPermission.hasPermission(bridge.getContext(), permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (granted != null) {
                // onGranted receives the whole requested array, but onDenied receives only the
                // missing ones. For example, asking for CAMERA and RECORD_AUDIO with only CAMERA
                // granted sends [RECORD_AUDIO] to onDenied.
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(missing);
        }
    }

    /**
     * Opens the app's page in the system settings; onComeback runs when the user returns.
     */
    public static class SettingRequest {
        private final PermissionBridge bridge;
        private ComebackAction comeback;

        SettingRequest(PermissionBridge bridge) {
            this.bridge = bridge;
        }

        /**
         * The arguments are ignored, because the page opened is the app's whole settings page.
         */
        public SettingRequest permission(String... permissions) {
            return this;
        }

        public SettingRequest onComeback(ComebackAction comeback) {
            this.comeback = comeback;
            return this;
        }

        public void start() {
            // comeback is read when the user returns, so an onComeback set after start() still
            // takes effect.
            PermissionActivity.requestSetting(bridge.getContext(), () -> {
                if (comeback != null) {
                    comeback.onComeback();
                }
            });
        }
    }

    public interface ComebackAction {
        void onComeback();
    }
}
