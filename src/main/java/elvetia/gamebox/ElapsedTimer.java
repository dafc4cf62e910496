/*
 * Measures milliseconds since construction on the elapsedRealtime clock, which keeps counting
 * during deep sleep.
 */
package elvetia.gamebox;

import android.os.SystemClock;

public class ElapsedTimer {

    private final long startTime;

    public ElapsedTimer() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long elapsedMs() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    @Override
    public String toString() {
        return String.valueOf(elapsedMs()) + "ms";
    }
}
