/*
 * Process-wide singleton holding one request: a type, a unit id, a sub-package and an intent. Each
 * setter overwrites the shared fields and returns the instance for chaining. A later request
 * therefore replaces an earlier one rather than queuing beside it.
 */
package com.lorrodex.sdk.request;

import android.content.Intent;

public class InstallRequest {

    private int type;
    private String unitId;
    private String subPkg;
    private Intent intent;

    /**
     * getInstance uses double-checked locking on this volatile field to create one instance on the
     * first call. The request fields themselves are set and read without locking.
     */
    private static volatile InstallRequest instance;

    public static InstallRequest getInstance() {
        if (instance == null) {
            synchronized (InstallRequest.class) {
                if (instance == null) {
                    instance = new InstallRequest();
                }
            }
        }
        return instance;
    }

    private InstallRequest() {
    }

    public int getType() {
        return type;
    }

    public InstallRequest setType(int type) {
        this.type = type;
        return this;
    }

    public String getUnitId() {
        return unitId;
    }

    public InstallRequest setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    public String getSubPkg() {
        return subPkg;
    }

    public InstallRequest setSubPkg(String subPkg) {
        this.subPkg = subPkg;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public InstallRequest setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }
}
