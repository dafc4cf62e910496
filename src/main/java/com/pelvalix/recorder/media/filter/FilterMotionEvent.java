package com.pelvalix.recorder.media.filter;

import android.view.MotionEvent;

import java.util.Arrays;

/**
 * An editable copy of a MotionEvent's pointer coordinates and action. Filters can remap points
 * without touching the platform event.
 */
public class FilterMotionEvent {
    // the number of points
    private int pointCount;

    // the x-coordinates
    private float[] xValues;

    // the y-coordinates
    private float[] yValues;

    private int action;

    public FilterMotionEvent(MotionEvent motionEvent) {
        pointCount = motionEvent.getPointerCount();
        xValues = new float[pointCount];
        yValues = new float[pointCount];

        for (int i = 0; i < pointCount; i++) {
            xValues[i] = motionEvent.getX(i);
            yValues[i] = motionEvent.getY(i);
        }

        // The masked action drops the pointer-index bits, so it compares directly with the
        // MotionEvent ACTION_ constants.
        action = motionEvent.getActionMasked();
    }

    public void setX(int index, float value) {
        // Indices at or past the pointer count are ignored. A negative index still throws.
        if (index >= pointCount) return;
        xValues[index] = value;
    }

    public void setY(int index, float value) {
        if (index >= pointCount) return;
        yValues[index] = value;
    }

    public int getAction() {
        return action;
    }

    /**
     * Return the x-coordinate for the first pointer index
     */
    public float getFirstX() {
        return getXAt(0);
    }

    /**
     * Return the x-coordinate for the specified pointer index
     */
    public float getXAt(int index) {
        // No bounds check here: an index outside 0 to pointCount-1 throws.
        return xValues[index];
    }

    /**
     * Return the y-coordinate for the first pointer index
     */
    public float getFirstY() {
        return getYAt(0);
    }

    /**
     * Return the y-coordinate for the specified pointer index
     */
    public float getYAt(int index) {
        return yValues[index];
    }

    public final int getPointCount() {
        return pointCount;
    }

    public void offset(float dx, float dy) {
        for (int i = 0; i < pointCount; i++) {
            xValues[i] += dx;
            yValues[i] += dy;
        }
    }

    @Override
    public String toString() {
        return "FilterMotionEvent{" +
                "xArr=" + Arrays.toString(xValues) +
                ", yArr=" + Arrays.toString(yValues) +
                ", action=" + action +
                ", pointCount=" + pointCount +
                '}';
    }
}
