/*
 * Drives a WaveCircleView with two repeating animators: one sweeps the wave shift from 0 to 1 each
 * second at constant speed, the other moves the water level from 0.3 to 0.7 and back, three
 * seconds each way.
 */
package com.quick.gamebox.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Animates a WaveCircleView: the wave moves continuously and the water rises and falls.
 */
public class WaveCircleHelper {
    private final WaveCircleView waveView;
    private ValueAnimator shiftAnimator;
    private ValueAnimator levelAnimator;

    public WaveCircleHelper(WaveCircleView waveView) {
        this.waveView = waveView;
    }

    public void start() {
        // Cancelling first keeps repeated start calls from stacking animators that would fight
        // over the same view.
        cancel();
        shiftAnimator = ValueAnimator.ofFloat(0f, 1f);
        shiftAnimator.setDuration(1000);
        shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shiftAnimator.setInterpolator(new LinearInterpolator());
        shiftAnimator.addUpdateListener(a -> waveView.setWaveShift((float) a.getAnimatedValue()));
        levelAnimator = ValueAnimator.ofFloat(0.3f, 0.7f);
        levelAnimator.setDuration(3000);
        levelAnimator.setRepeatCount(ValueAnimator.INFINITE);
        levelAnimator.setRepeatMode(ValueAnimator.REVERSE);
        levelAnimator.addUpdateListener(a -> waveView.setWaterLevel((float) a.getAnimatedValue()));
        shiftAnimator.start();
        levelAnimator.start();
    }

    public void cancel() {
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
            // Nulling the fields makes a second cancel a no-op.
            shiftAnimator = null;
        }
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
    }
}
