/*
 * Runs an ordered list of BaseFilters over one input texture, either chaining them through
 * offscreen textures (PARAM) or drawing them straight into the bound target (OVERLAY). process
 * picks the mode through resolveDrawType unless a mode is passed in, and both draw paths first
 * initialize new filters and give them the frame size. In PARAM mode one framebuffer alternates
 * between two textures, and getOutputTexture returns whichever was drawn last. A failure sets an
 * error flag that stops processing, filter updates and touch handling until release clears it. The
 * RenderHost is handed to every filter so any filter can request a redraw.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.pelvalix.recorder.media.gl.FrameBufferHelper;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter {
    // the all of filters
    protected List<BaseFilter> filters = new ArrayList<>();

    /**
     * width and height are the output size, and frameWidth and frameHeight the size filters render
     * at. setSize makes them equal, a subclass overriding applySize can make them differ, and any
     * difference forces PARAM mode.
     */
    protected int width;
    protected int height;
    private int frameWidth;
    private int frameHeight;

    private Rect viewport;

    /**
     * Counts PARAM passes in the last drawParam: currentIndex % 2 selects the texture last drawn
     * into, and -1 means nothing was drawn offscreen.
     */
    private int currentIndex = -1;
    private int inputTexture;

    /**
     * Filter that consumed the current gesture; it receives every event until the next
     * ACTION_DOWN.
     */
    private BaseFilter touchedFilter;
    private BaseFilter currentFilter;

    private ErrorListener errorListener;
    private RenderHost renderHost;

    private boolean invalid;
    private boolean error;

    private int[] frameBuffer = new int[1];
    private int[] textures = new int[2];

    /**
     * Size the two framebuffer textures were created at; 0 forces creation on the next drawParam.
     */
    private int lastFrameWidth = 0;
    private int lastFrameHeight = 0;

    public void invalidate() {
        invalid = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        applySize(width, height);
    }

    protected void applySize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // Passing true pushes the new size to filters that are already initialized as well.
        updateFilters(true);
    }

    private void releaseFramebuffer() {
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteTextures(2, textures, 0);
        lastFrameWidth = 0;
        lastFrameHeight = 0;
    }

    private void createFramebuffer(int width, int height) {
        GlUtils.checkGlError("before create framebuffer");
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GlUtils.checkGlError("createFrameBuffer: glGenFramebuffers");
        FrameBufferHelper.createTextures(2, textures, 0, GLES20.GL_RGBA, width, height);
        lastFrameWidth = width;
        lastFrameHeight = height;
    }

    private void updateFilters(boolean resize) {
        if (isError()) return;
        int size = filters.size();
        for (int i = 0; i < size; i++) {
            currentFilter = filters.get(i);

            // Uninitialized filters, such as ones added since the last pass, are initialized and
            // given the frame size at once.
            if (!currentFilter.isInitialized()) {
                currentFilter.init();
                currentFilter.setSurfaceSize(frameWidth, frameHeight);
            } else if (resize) {
                currentFilter.setSurfaceSize(frameWidth, frameHeight);
            }
        }
    }

    public DrawType process() {
        return process(null);
    }

    public DrawType process(DrawType type) {
        // Returns null and draws nothing while in error, when no filter is drawable, or before a
        // positive frame size is set.
        if (!hasDrawableFilter() || frameWidth <= 0 || frameHeight <= 0) return null;

        if (type == null) {
            type = resolveDrawType();
        }

        switch (type) {
            case PARAM:
                drawParam();
                break;
            case OVERLAY:
                drawOverlay();
                break;
        }

        return type;
    }

    protected DrawType resolveDrawType() {
        // The first filter in the list may be PARAM and still be drawn in overlay mode, since it
        // reads the input texture directly. Any later drawable PARAM filter needs the previous
        // output and forces PARAM.
        if (width != frameWidth || height != frameHeight) return DrawType.PARAM;

        int i = 0;
        for (BaseFilter filter : filters) {
            if (i != 0 && filter.isDrawable() && filter.getDrawType() == DrawType.PARAM) {
                return DrawType.PARAM;
            }
            i++;
        }
        return DrawType.OVERLAY;
    }

    protected void drawParam() {
        // The two textures are recreated only when the frame size changes.
        if (lastFrameWidth != frameWidth || lastFrameHeight != frameHeight) {
            releaseFramebuffer();
            try {
                createFramebuffer(frameWidth, frameHeight);
            } catch (Exception e) {
                handleError("createFrameBuffer", e);
                return;
            }
        }
        updateFilters(false);

        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        currentIndex = -1;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        for (BaseFilter filter : filters) {
            if (!filter.isDrawable()) {
                continue;
            }

            switch (filter.getDrawType()) {
                case PARAM:
                    // A leading PARAM filter is skipped when there is no input texture to read.
                    if (currentIndex == -1 && getInputTexture() <= 0) {
                        continue;
                    }
                    // Each PARAM filter reads the previous pass and writes into the other texture.
                    // For PARAM, OVERLAY, PARAM: the first reads the input and writes textures[0],
                    // the overlay draws on top of textures[0], and the last reads textures[0] and
                    // writes textures[1], which becomes the output.
                    filter.setInputTexture(currentIndex == -1 ? getInputTexture() : textures[currentIndex % 2]);
                    currentIndex++;
                    break;
                case OVERLAY:
                    // An overlay that comes before any PARAM pass draws into textures[0] without
                    // the input texture.
                    if (currentIndex == -1) {
                        currentIndex = 0;
                    }
                    break;
            }

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[currentIndex % 2], 0);
            filter.flip(true);
            filter.draw();
        }
        // Restores the output-size viewport and unbinds the framebuffer for the caller.
        GLES20.glViewport(0, 0, width, height);
        FrameBufferHelper.unbindFrameBuffer();
    }

    protected void drawOverlay() {
        updateFilters(false);

        Rect viewport = getViewport();
        if (viewport == null) {
            GLES20.glViewport(0, 0, width, height);
        } else {
            GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
        }

        int i = 0;
        for (BaseFilter filter : filters) {
            if (!filter.isDrawable()) continue;
            // Only the first drawable filter, when it is PARAM, is fed the input texture, and it
            // is skipped if there is none. Later filters draw over what is already in the target.
            if (i == 0 && filter.getDrawType() == DrawType.PARAM) {
                if (getInputTexture() > 0) {
                    filter.setInputTexture(getInputTexture());
                    filter.flip(false);
                    filter.draw();
                }
            } else {
                filter.flip(false);
                filter.draw();
            }
            i++;
        }
        GLES20.glViewport(0, 0, width, height);
    }

    protected void handleError(String msg, Exception e) {
        msg = msg + " " + e.toString();
        Logger.d("GroupFilter", msg);
        // The flag stays set: hasDrawableFilter, updateFilters and onTouchEvent all return early
        // until release resets it.
        error = true;
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    public void release() {
        // Clears the error and the listener so the group can be set up again, and destroys every
        // filter while keeping it in the list.
        error = false;
        errorListener = null;
        releaseFramebuffer();
        for (BaseFilter filter : filters) {
            filter.destroy();
        }
    }

    public void setInputTexture(int texture) {
        inputTexture = texture;
    }

    public int getInputTexture() {
        return inputTexture;
    }

    public int getOutputTexture() {
        int index;
        // Falls back to the input texture when the list is empty or no PARAM pass has drawn
        // offscreen.
        if (filters.isEmpty() || (index = currentIndex) == -1) return getInputTexture();
        return textures[index % 2];
    }

    public boolean hasDrawableFilter() {
        if (isError()) return false;
        for (BaseFilter filter : filters) {
            if (filter.isDrawable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isError() {
        return error;
    }

    public boolean onTouchEvent(FilterMotionEvent fme) {
        if (isError()) return false;
        if (fme.getAction() == MotionEvent.ACTION_DOWN) {
            touchedFilter = null;
        }
        if (touchedFilter != null) {
            return touchedFilter.onTouchEvent(fme);
        }

        // Searches from the last filter backwards, so later-added filters get the first chance at
        // a new gesture.
        for (int i = filters.size() - 1; i >= 0; i--) {
            BaseFilter filter = filters.get(i);
            if (filter.onTouchEvent(fme)) {
                touchedFilter = filter;
                return true;
            }
        }

        return false;
    }

    public boolean hasParamFilter() {
        for (BaseFilter filter : filters) {
            if (filter.isDrawable() && filter.getDrawType() == DrawType.PARAM) return true;
        }
        return false;
    }

    /**
     * Reuses one Rect and resets it to the frame size on every call, so callers should read it
     * before calling again.
     */
    public Rect getViewport() {
        if (viewport == null) {
            viewport = new Rect();
        }
        viewport.set(0, 0, frameWidth, frameHeight);
        return viewport;
    }

    public void addFilter(BaseFilter filter) {
        filters.add(filter);
        if (renderHost != null) {
            filter.setNotifyListener(renderHost);
        }
        notifyRender();
    }

    public void addFilter(BaseFilter filter, int position) {
        filters.add(position, filter);
        if (renderHost != null) {
            filter.setNotifyListener(renderHost);
        }

        notifyRender();
    }

    public void removeFilter(BaseFilter filter) {
        // Destroys the filter's resources before dropping it from the list and requesting a
        // redraw.
        filter.destroy();
        filters.remove(filter);
        notifyRender();
    }

    public void setRenderHost(RenderHost renderHost) {
        // Also wires filters added before the host was set; addFilter wires filters added later.
        this.renderHost = renderHost;
        for (BaseFilter filter : filters) {
            filter.setNotifyListener(renderHost);
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void notifyRender() {
        if (renderHost != null) {
            renderHost.requestRender();
        }
    }
}
