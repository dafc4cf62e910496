/*
 * Draws each video frame into a sub-rectangle of the GL surface, optionally clipped to a crop
 * region, and then draws decorations and a time-slot renderer on top. Each setter releases the
 * helper it replaces, creates a new one and, where layout matters, calls updateLayout.
 * updateLayout turns the rotation, crop area and scale type into drawRect and cropRect, which both
 * frame paths use as viewport and scissor. drawFrame tries the mosaic path first and falls back to
 * the parent drawing. When a preset filter is active, both paths draw into one offscreen
 * framebuffer, and the filter then draws that texture to the surface.
 */
package com.pelvalix.recorder.media.overlay;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.effect.preset.FilterFactory;
import com.pelvalix.recorder.media.effect.preset.FilterType;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.background.render.BackgroundDrawer;
import com.pelvalix.recorder.media.encode.decoration.DecorationDrawer;
import com.pelvalix.recorder.media.encode.layer.LayerManager;
import com.pelvalix.recorder.media.encode.mosaic.MosaicTimeline;
import com.pelvalix.recorder.media.encode.mosaic.gl.MosaicRenderer;
import com.pelvalix.recorder.media.encode.render.FilterRenderer;
import com.pelvalix.recorder.media.encode.selector.TimeSlotSelector;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.ErrorListener;
import com.pelvalix.recorder.media.filter.PassThroughFilter2;
import com.pelvalix.recorder.media.gl.FrameBufferHelper;
import com.pelvalix.recorder.media.gl.GlRenderer;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.ScaleUtil;

import java.nio.ByteBuffer;

public class EditSurface extends GlRenderer {

    /**
     * Viewport for the whole rotated frame, in top-left-origin surface pixels; when cropping it
     * can reach past the surface so that only the crop region lands on cropRect.
     */
    private Rect drawRect;
    private MosaicRenderer oesRenderer;
    private PassThroughFilter2 drawer;

    private FilterRenderer watermarkRenderer;

    /**
     * cropRect is null unless a crop is active, and is then the visible region passed to the
     * scissor test.
     */
    private Rect canvasRect, cropRect;
    /**
     * Holds fractions of the rotated frame or absolute frame pixels, as normalizedCrop says.
     */
    private RectF cropArea;
    private boolean normalizedCrop;
    private BackgroundDrawer videoRenderer; // background
    private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.FIT_XY;

    private DecorationDrawer overlay;

    /**
     * Stays null until setMirror is called, so helpers created earlier keep their default
     * orientation.
     */
    private Boolean mirrored;

    private int surfaceWidth, surfaceHeight;
    private int frameWidth, frameHeight;

    private FilterType filterType = FilterType.NONE;
    private BaseFilter magicFilter;
    /**
     * -1 means no framebuffer exists yet; these are one-element arrays so that FrameBufferHelper
     * can fill in the generated ids.
     */
    private int[] filterFboIds = {-1};
    private int[] filterTextureIds = {-1};

    public EditSurface(int surfaceWidth, int surfaceHeight, int frameWidth, int frameHeight) {
        super();
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // canvasRect is fixed to the construction-time surface size and is never changed
        // afterwards.
        drawRect = new Rect();
        canvasRect = new Rect(0, 0, surfaceWidth, surfaceHeight);
        // Layout is computed from the fields set just above, before the parent's size setters run.
        updateLayout();
        setSurfaceSize(surfaceWidth, surfaceHeight);
        setFrameSize(frameWidth, frameHeight);
    }

    public void setOverlay(LayerManager layerManager) {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        if (layerManager != null) {
            overlay = new DecorationDrawer(layerManager);
            // Applies the last mirror state so a replacement overlay matches the one it replaced.
            if (mirrored != null)
                overlay.setFlipY(mirrored);
        }
        updateLayout();

    }

    public void setBackground(SourceQueue sourceQueue) {
        if (videoRenderer != null) {
            videoRenderer.release();
            videoRenderer = null;
        }
        if (sourceQueue != null) {
            videoRenderer = new BackgroundDrawer(sourceQueue);
            if (mirrored != null)
                videoRenderer.flip(mirrored);
        }
        updateLayout();
    }

    public void setSelector(TimeSlotSelector timeSlotSelector) {
        if (watermarkRenderer != null) {
            watermarkRenderer.release();
            watermarkRenderer = null;
        }
        if (timeSlotSelector != null) {
            watermarkRenderer = new FilterRenderer(timeSlotSelector);
            // Sized once here; later layout changes do not resize it.
            watermarkRenderer.setSize(surfaceWidth, surfaceHeight);
        }
    }

    public void setMosaic(MosaicTimeline mosaicTimeline) {
        if (oesRenderer != null) {
            oesRenderer.release();
            oesRenderer = null;

            // The pass-through drawer is rebuilt together with the mosaic renderer, because it
            // draws the texture that renderer produces.
            if (drawer != null) {
                drawer.destroy();
                drawer = null;
            }
        }

        if (mosaicTimeline != null) {
            oesRenderer = new MosaicRenderer(mosaicTimeline);
            oesRenderer.setup(frameWidth, frameHeight);

            drawer = new PassThroughFilter2();
            drawer.init();
            drawer.setSurfaceSize(surfaceWidth, surfaceHeight);
            // Given the full current angle, because setRotation later passes it only the
            // difference.
            drawer.rotate(getRotation());
        }
    }

    public void setScaleType(ScaleUtil.ScaleType scaleType) {
        this.scaleType = scaleType;
        updateLayout();
    }

    public void setFilterType(FilterType filterType) {
        // Null and the current type are ignored, so repeating a call neither recreates the filter
        // nor touches the framebuffer.
        if (filterType  == null || filterType == this.filterType)
            return;

        if (magicFilter != null)
            magicFilter.destroy();
        this.filterType = filterType;
        magicFilter = FilterFactory.create(filterType);
        if (magicFilter != null) {
            // The framebuffer is made once, at surface size, and reused by every later filter.
            if (filterFboIds[0] == -1)
                FrameBufferHelper.createFrameBuffer(filterFboIds, filterTextureIds, surfaceWidth, surfaceHeight);
            magicFilter.init();
            magicFilter.setSurfaceSize(surfaceWidth, surfaceHeight);
            magicFilter.flip(true);
            // Any error the filter reports becomes an unchecked exception on the thread that
            // reports it.
            magicFilter.setOnErrorListener(new ErrorListener() {
                @Override
                public void onError(String error) {
                    throw new RuntimeException("magic filter error");
                }
            });
        }
    }

    /**
     * @param isRelative true 表示rectF用的是相对值，在0 - 1之间； false 表示绝对值
     */
    public void setCropArea(RectF rectFArea, boolean isRelative) {
        // A null or empty area switches cropping off; normalizedCrop then keeps its old value,
        // which goes unused while cropArea is null.
        if (rectFArea == null || (rectFArea != null && (rectFArea.width() <= 0 || rectFArea.height() <= 0))) {
            cropArea = null;
        } else {
            normalizedCrop = isRelative;
            cropArea = rectFArea;
        }
        // 更新关于 裁剪位置的匹配更新
        updateLayout();
    }

    /**
     * Update the rotation (orientation) of video
     * @param angle the degrees of rotation
     */
    @Override
    public void setRotation(int angle) {
        if (angle != 0 && angle != 90 && angle != 180 && angle != 270)
            throw new IllegalArgumentException("Unsupported angle: " + angle);

        // Runs before super.setRotation so getRotation still gives the old angle; moving from 90
        // to 270 rotates the drawer by 180.
        if (drawer != null && angle != getRotation())
            drawer.rotate(angle - getRotation());
        super.setRotation(angle);
        updateLayout();
    }

    @Override
    public void setMirror(boolean isMirror) {
        super.setMirror(isMirror);
        // Kept so that an overlay or background created later starts with the same mirroring.
        mirrored = isMirror;
        if (videoRenderer != null)
            videoRenderer.flip(isMirror);
        if (overlay != null)
            overlay.setFlipY(mirrored);
    }

    /**
     * Update its layout (draw area and surface size)
     */
    private void updateLayout() {
        // Calculate the draw rect of the original background - the whole video
        boolean sidesSwapped = (getRotation() / 90) % 2 != 0;
        // At 90 or 270 degrees the frame's sides swap, so a 1920x1080 frame is laid out as
        // 1080x1920.
        int frWidth = sidesSwapped ? frameHeight : frameWidth;
        int frHeight = sidesSwapped ? frameWidth : frameHeight;
        RectF absCropArea = cropArea;
        if (cropArea != null && cropArea.width() > 0 && cropArea.height() > 0) {
            if (normalizedCrop) { // 转成绝对坐标
                // Fractions become rotated-frame pixels: a left of 0.25 on a 1080-wide frame gives
                // 270.
                absCropArea = new RectF(cropArea.left * frWidth, cropArea.top * frHeight,
                        cropArea.right * frWidth, cropArea.bottom * frHeight);
            }
        }
        Rect canvas = new Rect(canvasRect);
        if (absCropArea != null && absCropArea.width() > 0 && absCropArea.height() > 0) {
            // The crop area, not the whole frame, is fitted to the canvas with the chosen scale
            // type.
            cropRect = ScaleUtil.getScaledRect(canvas.width(), canvas.height(),
                    (int)absCropArea.width(), (int)absCropArea.height(), scaleType);
            Logger.d("EditSurface", "video crop rect:" + cropRect.toString());
            // Scales the whole frame by the crop-to-screen factor and offsets it so the crop area
            // falls exactly on cropRect. For a 1000x1000 frame, a crop of (100,100,600,600) and a
            // cropRect of (0,0,1000,1000), the factor is 2, so drawRect runs from -200 to 1800 on
            // each axis.
            float cropScaleX = cropRect.width() * 1.f / absCropArea.width();
            float cropScaleY = cropRect.height() * 1.f / absCropArea.height();
            drawRect.left = (int) (cropRect.left - absCropArea.left * cropScaleX);
            // 使得 inflate 后的总有效图占有剪裁区域的大小，与裁剪区域大小刚好吻合！
            drawRect.right = (int) (drawRect.left + frWidth * cropScaleX);
            drawRect.top = (int) (cropRect.top - absCropArea.top * cropScaleY);
            // 使得 inflate 后的总有效图占有剪裁区域的大小，与裁剪区域大小刚好吻合！
            drawRect.bottom = (int) (drawRect.top + frHeight * cropScaleY);
        } else{
            cropRect = null;
            drawRect = ScaleUtil.getScaledRect(canvas.width(), canvas.height(),
                    frWidth, frHeight, scaleType);
        }
        Logger.d("EditSurface", "video canvas rect:" + canvas.toString());
        Logger.d("EditSurface", "video draw rect:" + drawRect.toString());

        // These helpers always get the full surface size, not drawRect.
        if (videoRenderer != null)
            videoRenderer.setSize(surfaceWidth, surfaceHeight);
        if (overlay != null)
            overlay.setSize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void drawBackground(long presentationTimeUs, SurfaceTexture surfaceTexture) {
        // The background is drawn into the framebuffer texture that drawOesFrame and drawDefault
        // later hand to the filter.
        if (magicFilter != null) {
            FrameBufferHelper.bindFrameBuffer(filterFboIds[0], filterTextureIds[0]);
        }

        if (videoRenderer != null)
            videoRenderer.drawFrame(presentationTimeUs, getTransform().getTextureId(), surfaceTexture);

        if (magicFilter != null) {
            FrameBufferHelper.unbindFrameBuffer();
        }
    }

    @Override
    protected void drawFrame(long presentationTimeUs, SurfaceTexture surfaceTexture) {
        boolean drawnByOes = false;
        // A false result, meaning the mosaic gave no texture for this time, falls back to the
        // parent drawing.
        if (oesRenderer != null && drawOesFrame(presentationTimeUs, surfaceTexture))
            drawnByOes = true;

        if (!drawnByOes)
            drawDefault(presentationTimeUs, surfaceTexture);
    }

    private boolean drawOesFrame(long timeUs, SurfaceTexture surfaceTexture) {
        // The rotation is applied only for the mosaic render and then undone, so the shared
        // transform is left as it was.
        getTransform().rotate(getRotation());
        int textureId = oesRenderer.render(timeUs, surfaceTexture, getTransform());
        getTransform().rotate(-getRotation());
        if (textureId == 0)
            return false;

        if (magicFilter != null) {
            FrameBufferHelper.bindFrameBuffer(filterFboIds[0], filterTextureIds[0]);
        }

        // Viewport and scissor take bottom-left-origin y, so top is flipped: on a 1920-high
        // surface, a rect with top 100 and height 500 starts at y 1320.
        applyViewport(drawRect);
        if (cropRect != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(cropRect.left, surfaceHeight - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }

        drawer.setInputTexture(textureId);
        drawer.draw();

        // Turning off the scissor and restoring the full viewport lets the filter and the overlays
        // cover the whole surface.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        if (magicFilter != null) {
            FrameBufferHelper.unbindFrameBuffer();
            // The filter reads the framebuffer texture and draws it to the surface with the full
            // viewport.
            magicFilter.setInputTexture(filterTextureIds[0]);
            magicFilter.draw();
        }

        return true;
    }

    private void drawDefault(long timeUs, SurfaceTexture surfaceTexture) {
        if (magicFilter != null) {
            FrameBufferHelper.bindFrameBuffer(filterFboIds[0], filterTextureIds[0]);
        }

        applyViewport(drawRect);
        if (cropRect != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(cropRect.left, surfaceHeight - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }
        super.drawFrame(timeUs, surfaceTexture);

        // Same restore as in drawOesFrame, so the filter pass and later overlays are neither
        // clipped nor offset.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight); // 恢复视图面积！

        if (magicFilter != null) {
            FrameBufferHelper.unbindFrameBuffer();
            magicFilter.setInputTexture(filterTextureIds[0]);
            magicFilter.draw();
        }
    }

    @Override
    public void drawOverlay(long timeUs) {
        if (overlay != null)
            overlay.drawDecorations(timeUs);

        // restore the whole visible area after drawing decorations
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        if (watermarkRenderer != null)
            watermarkRenderer.render(timeUs);

    }

    /**
     * Converts a top-left-origin rect to the bottom-left origin that glViewport expects; null
     * leaves the viewport unchanged.
     */
    private void applyViewport(Rect target) {
        if (target != null) {
            GLES20.glViewport(target.left, surfaceHeight - target.top - target.height(),
                    target.width(), target.height());
            Logger.d("EditSurface", "background rect:" + target.toString());
        }
    }

    @Override
    public ByteBuffer readPixels() {
        return readPixels(false);
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    @Override
    public void release() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        if (videoRenderer != null) {
            videoRenderer.release();
            videoRenderer = null;
        }
        if (watermarkRenderer != null) {
            watermarkRenderer.release();
            watermarkRenderer = null;
        }
        if (oesRenderer != null) {
            oesRenderer.release();
            oesRenderer = null;
        }
        if (drawer != null) {
            drawer.destroy();
            drawer = null;
        }
        if (magicFilter != null) {
            magicFilter.destroy();
            magicFilter = null;
            // The ids go back to -1, so a later setFilterType builds a new framebuffer.
            FrameBufferHelper.deleteFrameBuffer(filterFboIds[0], filterTextureIds[0]);
            filterFboIds[0] = -1;
            filterTextureIds[0] = -1;
        }
    }
}
