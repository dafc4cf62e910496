/*
 * Composites the outputs of several GroupFilters into one offscreen texture. It clears to black,
 * then draws each group's output texture through a pass-through filter into that group's viewport.
 * Callers must call init and setSize before draw, and should read getOutputTexture only after draw
 * has built the framebuffer. A framebuffer failure sets the error flag and notifies the listener.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.gl.FrameBufferHelper;
import com.pelvalix.recorder.media.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并多个渲染结果
 */
public class MergeGroupFilter {
    private List<GroupFilter> groups = new ArrayList<>(2);
    private BaseFilter passFilter;
    private ErrorListener errorListener;

    private int[] frameBuffer = new int[1];
    private int[] textures = new int[1];

    private int width, height;
    private int lastWidth, lastHeight;

    private boolean error;

    public MergeGroupFilter() {
        passFilter = new PassThroughFilter2();
    }

    public void init() {
        passFilter.init();
        passFilter.flip(true);
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public void draw() {
        // lastWidth and lastHeight start at 0, so the first draw with a positive size creates the
        // framebuffer, and any later size change recreates it.
        if (lastWidth != width || lastHeight != height) {
            try {
                FrameBufferHelper.createFrameBuffer(frameBuffer, textures, width, height);
            } catch (Exception e) {
                handleError("draw()", e);
                return;
            }
            lastWidth = width;
            lastHeight = height;
        }
        FrameBufferHelper.bindFrameBuffer(frameBuffer[0], textures[0]);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        for (GroupFilter group : groups) {
            // Groups that are in error or have nothing drawable are skipped, which leaves black in
            // their area.
            if (!group.hasDrawableFilter()) continue;

            Rect viewport = group.getViewport();
            if (viewport == null) {
                GLES20.glViewport(0, 0, width, height);
            } else {
                GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
            }
            // Groups draw in list order, so later groups cover earlier ones where their viewports
            // overlap.
            passFilter.setInputTexture(group.getOutputTexture());
            passFilter.draw();
        }
        GLES20.glViewport(0, 0, width, height);
        FrameBufferHelper.unbindFrameBuffer();
    }

    public void destroy() {
        FrameBufferHelper.deleteFrameBuffer(frameBuffer[0], textures[0]);
        errorListener = null;
        passFilter.destroy();
        error = false;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected void handleError(String msg, Exception e) {
        msg = msg + " " + e.toString();
        Logger.d("MergeGroupFilter", msg);
        error = true;
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    public void addGroup(GroupFilter group) {
        groups.add(group);
    }

    public int getOutputTexture() {
        // Valid only after draw has created the framebuffer.
        return textures[0];
    }

    public boolean hasError() {
        return error;
    }
}
