/*
 * A fixed set of stopwatch timers, addressed by index, that record each start-to-stop gap in
 * uptime milliseconds along with total, count, min and max. An index at or above size is ignored,
 * and stop returns 0 for it. stop must follow start on the same timer to measure a real gap.
 */
package app.secure;

import android.os.SystemClock;

@SuppressWarnings("unused")
public class TimingStats {

    private int size;

    private Timer[] timers;

    public TimingStats(int size) {
        this.size = size;
        this.timers = new Timer[this.size];
        for (int i = 0; i < this.size; i++) {
            this.timers[i] = new Timer();
        }
    }

    public void start(int timer) {
        if (timer < size) {
            timers[timer].start(SystemClock.uptimeMillis());
        }
    }

    public long stop(int timer) {
        if (timer < size) {
            return timers[timer].stop(SystemClock.uptimeMillis());
        }
        return 0;
    }

    /**
     * Returns the summed milliseconds as a float, or 0 for an out-of-range index.
     */
    public float getTotalTime(int timer) {
        return timer < size ? timers[timer].getTotal() : 0f;
    }

    public class Timer {

        private long max;

        private long min;

        private long total;

        private long firstStart;

        private long lastStart;

        private long count;

        protected Timer() {
        }

        void start(long now) {
            lastStart = now;
            // firstStart keeps the earliest start, with 0 meaning not yet set.
            if (firstStart == 0) {
                firstStart = now;
            }
        }

        long stop(long now) {
            long timeGap = now - lastStart;
            {
                total += timeGap;
                // min and max use 0 as unset, so the first gap sets both.
                if (min == 0 || timeGap < min) {
                    min = timeGap;
                }
                if (max == 0 || timeGap > max) {
                    max = timeGap;
                }
                count++;
            }
            return timeGap;
        }

        long getTotal() {
            return total;
        }
    }
}
