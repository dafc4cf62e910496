/*
 * A process-wide registry that fans scroll states out to listeners. Registering the same listener
 * twice keeps one entry.
 */
package com.cmcm.cmgame.common.view.cubeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the cards of cube lists about the list's state (0 idle, 1 dragging, 2 settling).
 */
public class CubeViewManager {
    private static final CubeViewManager INSTANCE = new CubeViewManager();
    private final List<CubeViewListener> listeners = new ArrayList<>();

    public interface CubeViewListener {
        void onStateChanged(int state);
    }

    public static CubeViewManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(CubeViewListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(CubeViewListener listener) {
        listeners.remove(listener);
    }

    public void notifyStateChanged(int state) {
        List<CubeViewListener> copy;
        synchronized (this) {
            // Listeners run on a snapshot outside the lock and on the caller's thread. They may
            // therefore register or unregister during the call without a concurrent-modification
            // error.
            copy = new ArrayList<>(listeners);
        }
        for (CubeViewListener listener : copy) {
            listener.onStateChanged(state);
        }
    }
}
