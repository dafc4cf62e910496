package com.pelvalix.recorder.media.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs PollTasks repeatedly on the main looper until they report that they are done or get
 * cancelled.
 */
public class Poller {

    /**
     * A task run after its delay and then every interval; onReceive returns true when done.
     */
    public abstract static class PollTask implements Runnable {
        private long interval;
        private final long delay;
        private Handler handler;

        public PollTask(long interval, long delay) {
            this.interval = interval;
            this.delay = delay;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public long getInterval() {
            return interval;
        }

        /** @return true to stop polling */
        public abstract boolean onReceive(Object obj);

        @Override
        public final void run() {
            Handler h = handler;
            if (h == null) {
                return;
            }
            if (onReceive(null)) {
                handler = null;
            } else if (handler == h) {
                h.postDelayed(this, interval);
            }
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Starts the task after its delay; a task already scheduled starts over. */
    public void schedule(PollTask task) {
        handler.removeCallbacks(task);
        task.handler = handler;
        handler.postDelayed(task, task.delay);
    }

    public void cancel(PollTask task) {
        task.handler = null;
        handler.removeCallbacks(task);
    }
}
