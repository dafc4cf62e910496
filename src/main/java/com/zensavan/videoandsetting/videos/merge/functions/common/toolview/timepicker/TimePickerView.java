/*
 * Lets the user pick a millisecond time within a start–end range using four wheels: hours,
 * minutes, seconds and tenths of a second. setRange stores the bounds and a clamped current time,
 * then setupData rebuilds every wheel's adapter so each wheel only offers values that keep the
 * time inside the range. When a wheel moves, its listener adds the step delta to mCurTime and, for
 * all but the 100 ms wheel, calls setupData again before notifying OnTimeChangedListener. Scroll
 * start and finish on any wheel are forwarded to OnTimeScrollingListener. release detaches the
 * listeners from all four wheels.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.adapters.NumericWheelAdapter;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel.OnWheelChangedListener;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel.OnWheelScrollListener;
import com.zensavan.videoandsetting.videos.merge.functions.common.toolview.timepicker.wheel.WheelView;

import java.util.concurrent.TimeUnit;

public class TimePickerView extends FrameLayout {
    private static final String TAG = "TimePickerView";

    /**
     * ARGB defaults, used only when the layout does not set textNormalColor or textSelectColor.
     */
    public static final int DEFAULT_TEXT_NORMAL_COLOR = 0x80555555;
    public static final int DEFAULT_TEXT_SELECTOR_COLOR = 0xffff7e14;

    /**
     * Minute, second and hour wheels print zero-padded two digits; the 100 ms wheel prints a
     * single digit.
     */
    private static final String FORMAT = "%02d";
    private static final String FORMAT_MS = "%1d";
    /**
     * A wheel becomes cyclic once end - start reaches this value, so a range 0..3 (four items)
     * wraps while 0..2 does not.
     */
    private static final int CYCLIC_LIMIT = 3;
    /**
     * Top value on the minute and second wheels; MAX_TIME_VALUE + 1 (60) is also the modulus
     * applied to wheel deltas in the change listeners.
     */
    private static final int MAX_TIME_VALUE = 59;
    private static final int MAX_MS_VALUE = 9;
    private static final int MIN_TIME_VALUE = 0;

    private WheelView mHourWheelView;              // 小时
    private WheelView mMinuteWheelView;            // 分钟
    private WheelView mSecondWheelView;            // 秒
    private WheelView m100msWheelView;             // 百毫秒

    private int mItemWidth;                         // wheelView的宽
    private int mItemHeight;                        // wheelView的高
    private int mTextNormalSize;               // 未选中的字体大小
    private int mTextNormalColor;              // 未选中的字体颜色
    private int mTextSelectSize;               // 选中的字体大小
    private int mTextSelectColor;              // 选中的字体颜色

    /**
     * Range bounds and current position are all in milliseconds; setRange guarantees start < end,
     * or sets all three to 0.
     */
    private long mStartTime;                     // 开始的位置时间
    private long mEndTime;                       // 结束的位置时间

    private long mCurTime;                       // 当前时间落点

    private OnTimeChangedListener mOnTimeChangedListener;
    private OnTimeScrollingListener mOnTimeScrollingListener;

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument FrameLayout constructor requires API level 21 or higher; the shorter
     * constructors all chain here with null or 0 defaults.
     */
    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initFromAttributes(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Attributes not set in XML fall back to the dimen resources for item size, 20dp and 26dp for
     * text size, and the DEFAULT_* colors.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView,
                defStyleAttr, defStyleRes);

        int defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width);
        int defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_height);
        mItemWidth = attributes.getDimensionPixelSize(R.styleable.TimePickerView_itemWidth, defaultWidth);
        mItemHeight = attributes.getDimensionPixelSize(R.styleable.TimePickerView_itemHeight, defaultHeight);
        mTextNormalSize = attributes.getDimensionPixelSize(R.styleable.TimePickerView_textNormalSize, dp2px(20));
        mTextSelectSize = attributes.getDimensionPixelSize(R.styleable.TimePickerView_textSelectSize, dp2px(26));
        mTextNormalColor = attributes.getColor(R.styleable.TimePickerView_textNormalColor, DEFAULT_TEXT_NORMAL_COLOR);
        mTextSelectColor = attributes.getColor(R.styleable.TimePickerView_textSelectColor, DEFAULT_TEXT_SELECTOR_COLOR);

        // The TypedArray must be recycled after reading; every value has already been copied into
        // fields.
        attributes.recycle();
    }

    /**
     * Converts dp to pixels with the current display density and rounds; for example, 20dp at
     * density 2.0 gives 40.
     */
    private int dp2px(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Must run after initFromAttributes, because each wheel's size and text styling come from the
     * fields that method fills.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.durec_time_picker_layout, this);

        mHourWheelView = (WheelView) findViewById(R.id.time_hour);
        mHourWheelView.addChangingListener(mHourChangedListener);
        mHourWheelView.addScrollingListener(mScrollingListener);

        // 每个wheelView显示3个item的高度
        LinearLayout.LayoutParams hourParams = new LinearLayout.LayoutParams(
                mItemWidth, mItemHeight * 3);
        // The wheel is as wide as one item and three items tall.
        mHourWheelView.setLayoutParams(hourParams);
        mHourWheelView.setTextNormalTextSize(mTextNormalSize);
        mHourWheelView.setTextSelectTextSize(mTextSelectSize);
        mHourWheelView.setTextNormalColor(mTextNormalColor);
        mHourWheelView.setTextSelectColor(mTextSelectColor);

        mMinuteWheelView = (WheelView) findViewById(R.id.time_minute);
        mMinuteWheelView.addChangingListener(mMinuteChangedListener);
        mMinuteWheelView.addScrollingListener(mScrollingListener);

        LinearLayout.LayoutParams minuteParams = new LinearLayout.LayoutParams(
                mItemWidth, mItemHeight * 3);
        mMinuteWheelView.setLayoutParams(minuteParams);
        mMinuteWheelView.setTextNormalTextSize(mTextNormalSize);
        mMinuteWheelView.setTextSelectTextSize(mTextSelectSize);
        mMinuteWheelView.setTextNormalColor(mTextNormalColor);
        mMinuteWheelView.setTextSelectColor(mTextSelectColor);

        mSecondWheelView = (WheelView) findViewById(R.id.time_second);
        mSecondWheelView.addChangingListener(mSecondChangedListener);
        mSecondWheelView.addScrollingListener(mScrollingListener);

        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(
                mItemWidth, mItemHeight * 3);
        mSecondWheelView.setLayoutParams(secondParams);
        mSecondWheelView.setTextNormalTextSize(mTextNormalSize);
        mSecondWheelView.setTextSelectTextSize(mTextSelectSize);
        mSecondWheelView.setTextNormalColor(mTextNormalColor);
        mSecondWheelView.setTextSelectColor(mTextSelectColor);

        m100msWheelView = (WheelView) findViewById(R.id.time_100ms);
        m100msWheelView.addChangingListener(m100msChangedListener);
        m100msWheelView.addScrollingListener(mScrollingListener);

        LinearLayout.LayoutParams ms100Params = new LinearLayout.LayoutParams(
                mItemWidth, mItemHeight * 3);
        m100msWheelView.setLayoutParams(ms100Params);
        m100msWheelView.setTextNormalTextSize(mTextNormalSize);
        m100msWheelView.setTextSelectTextSize(mTextSelectSize);
        m100msWheelView.setTextNormalColor(mTextNormalColor);
        m100msWheelView.setTextSelectColor(mTextSelectColor);
    }

    /**
     * Invalid ranges collapse to 0..0, so every wheel shows a single item and has scrolling
     * disabled; for example, start 5000, end 2000 gives 0, 0, 0. Otherwise curTime is clamped, so
     * start 1000, end 5000, cur 7000 stores cur 5000.
     */
    public void setRange(long startTime, long endTime, long curTime) {
        RecorderLog.logInfo(TAG, "startTime:" + startTime + " endTime:" + endTime + " curTime:" + curTime);

        if (startTime >= endTime) {
            startTime = 0;
            endTime = 0;
            curTime = 0;
        }

        // 必须保证 curTime 处于这两个时间之间
        if (curTime < startTime) {
            curTime = startTime;
        } else if (curTime > endTime) {
            curTime = endTime;
        }

        mStartTime = startTime;
        mEndTime = endTime;
        mCurTime = curTime;

        setupData();
    }

    /**
     * The 100 ms wheel is the finest unit, so sub-100 ms remainders are dropped; for example,
     * 12345 returns 12300.
     */
    public long getTime() {
        // 最小单位只到100ms
        return mCurTime / 100 * 100;
    }

    /**
     * Works from coarse to fine units. Each unit's start, end and current values are counts of
     * that unit since zero, not wall-clock fields, so 1h58m gives 118 minutes. They are compared
     * whole and reduced with % 60 or % 10 only for display. Each finer unit is recomputed from
     * mCurTime after the coarser step may have moved it, so the order of the blocks matters.
     */
    private void setupData() {
        // 获取start和end的小时
        int hourStart = (int) TimeUnit.MILLISECONDS.toHours(mStartTime);
        int hourEnd = (int) TimeUnit.MILLISECONDS.toHours(mEndTime);
        int hourCur = (int) TimeUnit.MILLISECONDS.toHours(mCurTime);
        // The hour wheel is not taken modulo, so it runs from hourStart to hourEnd; for example,
        // 7110000..7500000 ms gives hours 1..2.
        setupWheelData(mHourWheelView, hourStart, hourEnd, hourCur);

        // 获取start和end的分钟
        int minuteStart = (int) TimeUnit.MILLISECONDS.toMinutes(mStartTime);
        int minuteEnd = (int) TimeUnit.MILLISECONDS.toMinutes(mEndTime);
        int minuteCur = (int) TimeUnit.MILLISECONDS.toMinutes(mCurTime);

        // When the current hour equals the start hour, minutes below the start minute are invalid,
        // so mCurTime is pushed forward by the gap. For example, with start 1:58:30 and cur
        // 1:59:10, minuteCur is 119 and minuteStart is 118, so no change is made and the wheel
        // offers 58..59 with 59 selected.
        if (hourCur == hourStart) {
            // same
            if (minuteCur < minuteStart) {
                // cur-min-start-end
                mCurTime += TimeUnit.MINUTES.toMillis(minuteStart - minuteCur);
                minuteCur = minuteStart;
            }
            // In this branch hourCur equals hourStart, so this check also means the current hour
            // is the end hour, and both minute bounds apply.
            if (hourStart == hourEnd) {
                // same
                setupWheelData(mMinuteWheelView, minuteStart % 60, minuteEnd % 60, minuteCur % 60);
            } else {
                // start-min-end-cur
                setupWheelData(mMinuteWheelView, minuteStart % 60, MAX_TIME_VALUE, minuteCur % 60);
            }
        } else if (hourCur == hourEnd) {
            // same
            if (minuteCur > minuteEnd) {
                // start-end-min-cur
                mCurTime -= TimeUnit.MINUTES.toMillis(minuteCur - minuteEnd);
                minuteCur = minuteEnd;
            }

            // Reached when the current hour is the end hour, but not the start hour; only the
            // upper minute bound applies.
            setupWheelData(mMinuteWheelView, MIN_TIME_VALUE, minuteEnd % 60, minuteCur % 60);
        } else {
            // start-cur-end
            setupWheelData(mMinuteWheelView, MIN_TIME_VALUE, MAX_TIME_VALUE, minuteCur % 60);
        }

        // 获取start和end的秒
        int secondStart = (int) TimeUnit.MILLISECONDS.toSeconds(mStartTime);
        int secondEnd = (int) TimeUnit.MILLISECONDS.toSeconds(mEndTime);
        int secondCur = (int) TimeUnit.MILLISECONDS.toSeconds(mCurTime);

        if (minuteCur == minuteStart) {
            // same
            if (secondCur < secondStart) {
                // cur-minSec-start-end
                mCurTime += TimeUnit.SECONDS.toMillis(secondStart - secondCur);
                secondCur = secondStart;
            }
            if (minuteCur == minuteEnd) {
                // same
                setupWheelData(mSecondWheelView, secondStart % 60, secondEnd % 60, secondCur % 60);
            } else {
                // start-minSec-end-cur
                setupWheelData(mSecondWheelView, secondStart % 60, MAX_TIME_VALUE, secondCur % 60);
            }
        } else if (minuteCur == minuteEnd) {
            // same
            if (secondCur > secondEnd) {
                // start-end-minSec-cur
                mCurTime -= TimeUnit.SECONDS.toMillis(secondCur - secondEnd);
                secondCur = secondEnd;
            }

            // Only the upper bound applies here, so the second wheel runs from 0 to the end second
            // within its minute.
            setupWheelData(mSecondWheelView, MIN_TIME_VALUE, secondEnd % 60, secondCur % 60);
        } else {
            // start-cur-end
            setupWheelData(mSecondWheelView, MIN_TIME_VALUE, MAX_TIME_VALUE, secondCur % 60);
        }

        // 获取start和end的百毫秒
        int ms100Start = (int) (mStartTime / 100) % 10;
        int ms100End = (int) (mEndTime / 100) % 10;
        int ms100Cur = (int) (mCurTime / 100) % 10;

        if (secondCur == secondStart) {
            // same
            if (ms100Cur < ms100Start) {
                // cur-minSec-start-end
                mCurTime += (ms100Start - ms100Cur) * 100;
                ms100Cur = ms100Start;
            }
            // Inside this branch secondCur equals secondStart, so this check is the same as asking
            // whether the current second is also the end second.
            if (secondStart == secondEnd) {
                // same
                setup100msData(ms100Start % 10, ms100End % 10, ms100Cur % 10);
            } else {
                // start-minSec-end-cur
                setup100msData(ms100Start % 10, MAX_MS_VALUE, ms100Cur % 10);
            }
        } else if (secondCur == secondEnd) {
            // same
            if (ms100Cur > ms100End) {
                // start-end-minSec-cur
                mCurTime -= (ms100Cur - ms100End) * 100;
                ms100Cur = ms100End;
            }

            setup100msData(MIN_TIME_VALUE, ms100End % 10, ms100Cur % 10);
        } else {
            // start-cur-end
            setup100msData(MIN_TIME_VALUE, MAX_MS_VALUE, ms100Cur % 10);
        }
    }

    /**
     * Uses the two-digit FORMAT; only setup100msData passes a different format.
     */
    private void setupWheelData(WheelView wheelView, int start, int end, int current) {
        setupWheelData(wheelView, start, end, current, FORMAT);
    }

    /**
     * Replaces the wheel's adapter on every call, so the wheel's item indices always count from
     * start, not from zero.
     */
    private void setupWheelData(WheelView wheelView, int start, int end, int current, String format) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), start, end, format, null);
        adapter.setItemWidth(mItemWidth);
        adapter.setItemHeight(mItemHeight);
        wheelView.setViewAdapter(adapter);

        // The wheel item index is an offset from start; for example, range 58..59 with current 59
        // selects index 1.
        wheelView.setCurrentItem(current - start);

        // 差值不小于3时设置成循环
        if (end - start >= CYCLIC_LIMIT) {
            wheelView.setCyclic(true);
        } else {
            wheelView.setCyclic(false);
        }

        // 相等时设置不可滚动
        if (end == start) {
            // A single-value range, such as an invalid range collapsed to 0..0, locks the wheel.
            wheelView.setScrollEnable(false);
        } else {
            wheelView.setScrollEnable(true);
        }
    }

    private void setup100msData(int start, int end, int current) {
        setupWheelData(m100msWheelView, start, end, current, FORMAT_MS);
    }

    /**
     * Fired after any wheel change has been applied to mCurTime; read the new value with
     * getTime().
     */
    public interface OnTimeChangedListener {
        void onChanged();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    /**
     * Relays scroll start and finish from whichever wheel is being dragged; it does not report
     * which wheel.
     */
    public interface OnTimeScrollingListener {
        void onScrollingStarted();

        void onScrollingFinished();
    }

    public void setOnTimeScrollingListener(OnTimeScrollingListener listener) {
        mOnTimeScrollingListener = listener;
    }

    // 小时的wheelView改变的回调
    private OnWheelChangedListener mHourChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Each item step is one hour; for example, moving from index 1 to 2 adds 3600000 ms.
            // Java's % keeps the sign, so a backward step of -1 subtracts one hour.
            mCurTime += TimeUnit.HOURS.toMillis((newValue - oldValue) % (MAX_TIME_VALUE + 1));
            RecorderLog.logInfo(TAG, "current time = " + mCurTime);

            // The re-clamp runs before the listener, so getTime() inside onChanged is already
            // back within the range.
            setupData();
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onChanged();
            }
        }
    };

    // 分钟的wheelView改变的回调
    private OnWheelChangedListener mMinuteChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Moving from 5 to 7 adds 2 × 60000 = 120000 ms; the following setupData call clamps
            // any overshoot and rebuilds the finer wheels.
            mCurTime += TimeUnit.MINUTES.toMillis((newValue - oldValue) % (MAX_TIME_VALUE + 1));
            RecorderLog.logInfo(TAG, "current time = " + mCurTime);

            setupData();
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onChanged();
            }
        }
    };

    // 秒的wheelView改变的回调
    private OnWheelChangedListener mSecondChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // One step equals 1000 ms; setupData then rebuilds the 100 ms wheel for the new
            // second.
            mCurTime += TimeUnit.SECONDS.toMillis((newValue - oldValue) % (MAX_TIME_VALUE + 1));
            RecorderLog.logInfo(TAG, "current time = " + mCurTime);

            setupData();
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onChanged();
            }
        }
    };

    // 百毫秒的wheelView改变的回调
    private OnWheelChangedListener m100msChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Each step is 100 ms; for example, moving from 7 to 4 gives (-3 % 10) × 100 = -300.
            // Unlike the other three listeners, this one does not call setupData.
            mCurTime += ((newValue - oldValue) % (MAX_MS_VALUE + 1) * 100);
            RecorderLog.logInfo(TAG, "current time = " + mCurTime);

            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onChanged();
            }
        }
    };

    // 滚动的回调
    private OnWheelScrollListener mScrollingListener = new OnWheelScrollListener() {
        // Shared by all four wheels, so scroll events from any wheel reach the same external
        // listener.
        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (mOnTimeScrollingListener != null) {
                mOnTimeScrollingListener.onScrollingStarted();
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (mOnTimeScrollingListener != null) {
                mOnTimeScrollingListener.onScrollingFinished();
            }
        }
    };

    /**
     * Removes all change listeners and this view's scrolling listener from each wheel; once
     * called, wheel movement no longer updates mCurTime or notifies listeners.
     */
    public void release() {
        if (mHourWheelView != null) {
            mHourWheelView.removeAllChangingListener();
            mHourWheelView.removeScrollingListener(mScrollingListener);
        }
        if (mMinuteWheelView != null) {
            mMinuteWheelView.removeAllChangingListener();
            mMinuteWheelView.removeScrollingListener(mScrollingListener);
        }
        if (mSecondWheelView != null) {
            mSecondWheelView.removeAllChangingListener();
            mSecondWheelView.removeScrollingListener(mScrollingListener);
        }
        if (m100msWheelView != null) {
            m100msWheelView.removeAllChangingListener();
            m100msWheelView.removeScrollingListener(mScrollingListener);
        }
    }
}
