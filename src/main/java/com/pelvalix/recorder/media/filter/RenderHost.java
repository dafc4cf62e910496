package com.pelvalix.recorder.media.filter;

/**
 * Used by {@link BaseFilter} to notify listener need to redraw
 */
public interface RenderHost {

    /**
     * Called when filter state changes so that a new frame gets drawn.
     */
    void requestRender();

    /**
     * Hands a task to the host, which decides where it runs.
     */
    void queueEvent(Runnable runnable);
}
