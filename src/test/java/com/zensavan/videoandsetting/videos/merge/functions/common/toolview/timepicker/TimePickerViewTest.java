/*
 * Tests TimePickerView, which holds a time in milliseconds spread over several wheels (hours,
 * seconds and tenths among them) and keeps it inside the range given by setRange(start, end,
 * time). drag sends a wheel a down, move and up gesture, one item height per step, and the tests
 * read the outcome through getTime and the change listener.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start/end time wheels of the speed, sticker and caption dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePickerViewTest {
    private TimePickerView mPicker;

    @Before
    public void setUp() {
        mPicker = new TimePickerView(RuntimeEnvironment.getApplication());
    }

    /**
     * Three events 10 ms apart at a fixed x; a negative dy drags upward, which the tests use to
     * step a wheel to its next value.
     */
    private static void drag(View wheel, float dy) {
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
    }

    @Test
    public void setRange_keepsTheTimeInsideAndDropsBelowATenth() {
        // 70_000 lies past the end of 65_000, so the time is held at the end.
        mPicker.setRange(1_000, 65_000, 70_000);
        assertEquals(65_000, mPicker.getTime());
        mPicker.setRange(1_000, 65_000, 12_345);
        // 12_345 drops to the tenth below it, 12_300.
        assertEquals(12_300, mPicker.getTime());
        // an empty range locks every wheel at zero
        mPicker.setRange(5_000, 5_000, 5_000);
        assertEquals(0, mPicker.getTime());
    }

    @Test
    public void draggingAWheelMovesTheTimeByItsUnit_withinTheRange() {
        // A one-element array lets the lambda count the calls.
        int[] changes = {0};
        mPicker.setOnTimeChangedListener(() -> changes[0]++);
        mPicker.setRange(0, 60_000, 5_000);
        WheelView seconds = mPicker.findViewById(R.id.time_second);
        // One item height moves a wheel by one unit: 1 s on the seconds wheel, 100 ms on the
        // tenths wheel.
        int itemHeight = mPicker.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_height);

        drag(seconds, -itemHeight);
        assertEquals(6_000, mPicker.getTime());
        drag(mPicker.findViewById(R.id.time_100ms), -itemHeight);
        assertEquals(6_100, mPicker.getTime());
        drag(seconds, itemHeight);
        assertEquals(5_100, mPicker.getTime());
        // Each of the three drags changed the time, so the listener ran three times.
        assertEquals(3, changes[0]);

        // the end of the range stops the wheels
        mPicker.setRange(0, 2_000, 2_000);
        // From 2_000, one second up would give 3_000, past the end of 2_000, so the time stays.
        drag(seconds, -itemHeight);
        assertEquals(2_000, mPicker.getTime());
    }

    @Test
    public void theChangeListenerReadsATimeAlreadyKeptWithinTheEnd() {
        long[] seen = {-1};
        mPicker.setOnTimeChangedListener(() -> seen[0] = mPicker.getTime());
        // 0:30:00 in a range that ends at 1:05:00: the hour wheel to 1 meets the end minute
        mPicker.setRange(0, 3_900_000, 1_800_000);
        int itemHeight = mPicker.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_height);

        drag(mPicker.findViewById(R.id.time_hour), -itemHeight);
        // The listener already sees 3_900_000, so the time is held within the end before the
        // callback runs.
        assertEquals(3_900_000, seen[0]);
        assertEquals(3_900_000, mPicker.getTime());
    }
}
