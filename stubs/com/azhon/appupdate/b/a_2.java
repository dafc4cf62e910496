// Stand-in for azhon appupdate's update configuration (not served): holds the download listener.
package com.azhon.appupdate.b;

import com.azhon.appupdate.c.b_2;

public class a_2 {
    private b_2 listener;

    public a_2 a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public b_2 getListener() {
        return listener;
    }
}
