/*
 * Singleton that adds up play time on the uptime clock. start resets the total and begins
 * counting, and stop adds the running span. resume restarts counting after a stop, and the getter
 * adds any span still running without stopping it.
 */
package com.cmcm.cmgame;

import android.os.SystemClock;

/**
 * Play time of the running game: counts while the page is in front, stops on pause and exit.
 */
public class PlayTimeTracker {
    private static final PlayTimeTracker INSTANCE = new PlayTimeTracker();
    private long startedAt;
    private long playedMs;
    private boolean running;

    public static PlayTimeTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        playedMs = 0;
        // uptimeMillis pauses during deep sleep, so time the device spends asleep is not counted.
        startedAt = SystemClock.uptimeMillis();
        running = true;
    }

    public synchronized void resume() {
        if (!running) {
            startedAt = SystemClock.uptimeMillis();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            playedMs += SystemClock.uptimeMillis() - startedAt;
            running = false;
        }
    }

    public synchronized int getPlayTimeInSeconds() {
        long ms = playedMs + (running ? SystemClock.uptimeMillis() - startedAt : 0);
        // Truncates toward zero; e.g. 2,999 ms gives 2 seconds.
        return (int) (ms / 1000);
    }
}
