package com.cmcm.cmgame.home;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the game tiles of the list that it has settled (scroll stopped, page shown), so pending
 * icons load.
 */
public class HomeNotifier {
    private static final HomeNotifier INSTANCE = new HomeNotifier();
    private final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onNotify();
    }

    public static HomeNotifier getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onNotify();
        }
    }
}
