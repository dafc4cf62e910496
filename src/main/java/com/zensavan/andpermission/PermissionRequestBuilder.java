/*
 * Picks the ops and runtime checker implementations once per process by SDK level, in a static
 * initializer, and stores them in static fields. Each builder holds the permission bridge it was
 * created with and hands that bridge to every RuntimeRequest it creates.
 */
package com.zensavan.andpermission;

import android.os.Build;

import com.zensavan.andpermission.bridge.PermissionBridge;
import com.zensavan.andpermission.ops.LegacyOpsChecker;
import com.zensavan.andpermission.ops.OpsCheckerImpl;
import com.zensavan.andpermission.request.RuntimeRequest;
import com.zensavan.andpermission.runtime.LegacyRuntimeChecker;
import com.zensavan.andpermission.runtime.RuntimeCheckerImpl;

public class PermissionRequestBuilder {

    public interface OpsChecker  {
    }

    public interface RuntimeChecker  {
    }

    private static OpsChecker opsChecker;
    private static RuntimeChecker runtimeChecker;

    static {
        // O (API 26) and newer get OpsCheckerImpl, and M (API 23) and newer get
        // RuntimeCheckerImpl. For example, an API 24 device gets LegacyOpsChecker with
        // RuntimeCheckerImpl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            opsChecker = new OpsCheckerImpl();
        } else {
            opsChecker = new LegacyOpsChecker();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runtimeChecker = new RuntimeCheckerImpl();
        } else {
            runtimeChecker = new LegacyRuntimeChecker();
        }
    }

    private PermissionBridge source;

    /**
     * Package-private, so callers obtain builders through AndPermission.with.
     */
    PermissionRequestBuilder(PermissionBridge source) {
        this.source = source;
    }

    /**
     * Each call creates a new RuntimeRequest that shares this builder's bridge.
     */
    public RuntimeRequest runtime() {
        return new RuntimeRequest(source);
    }
}
