/*
 * Stores one Listener reference through setListener; the nested Listener interface declares no
 * methods.
 */
package com.zensavan.notification2;

public class ListenerHolder {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void reset() {

    }

    public interface Listener {
    }
}
