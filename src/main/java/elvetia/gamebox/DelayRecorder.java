package elvetia.gamebox;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the ping samples of a session (time in ms, delay) between start and stop.
 */
public class DelayRecorder {
    private final List<Pair<Long, Integer>> delays = new ArrayList<>();
    private volatile boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void addDelay(int delay) {
        if (started) {
            delays.add(new Pair<>(System.currentTimeMillis(), delay));
        }
    }

    public synchronized List<Pair<Long, Integer>> getDelayList() {
        return new ArrayList<>(delays);
    }
}
