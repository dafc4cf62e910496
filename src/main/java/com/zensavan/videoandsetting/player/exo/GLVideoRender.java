/*
 * Draws decoded video frames from a SurfaceTexture with OpenGL and applies crop, scale type and
 * rotation. On the GL thread, onSurfaceCreated builds the GlPipeline and SurfaceTexture and hands
 * a Surface to the callback for the decoder to render into; each new frame is reported back
 * through the callback, and onDrawFrame then updates the texture and draws it. Surface size, video
 * size, rotation, crop and scale type all feed reCalculateSourceSize, which sets the draw
 * rectangle and the optional scissor rectangle used by onDrawFrame.
 */
package com.zensavan.videoandsetting.player.exo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.zensavan.util.RecorderLog;
import com.pelvalix.recorder.media.render.GlPipeline;
import com.pelvalix.recorder.media.util.ScaleUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/***
 * 实现对视频画面的OpenGL渲染
 * 以及处理视频的裁剪，缩放，旋转
 */
class GLVideoRender implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
    private static final String TAG = "GLVideoRender";
    private SurfaceTexture mSurfaceTexture;

    private GlPipeline mTextureRender;

    private Callback mCallback;

    /**
     * Sizes start at -1 so reCalculateSourceSize does nothing until both the surface and the video
     * size have been reported.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    private int mVideoWidth = -1;
    private int mVideoHeight = -1;

    private RectF mCropRect;
    private Rect mVideoDrawRect = new Rect(); //for video draw
    private Rect mVideoCropRect;            //for gl scissor
    private int mCurDegrees = 0;

    private ScaleUtil.ScaleType mScaleType = ScaleUtil.ScaleType.FIT_XY;

    public interface Callback {
        /***
         * callback by gl thread
         * @param surface surface to show video
         */
        void onSurfaceCreated(Surface surface);

        /***
         * new frame available
         */
        void onFrameAvailable();
    }

    GLVideoRender(Callback callback) {
        mCallback = callback;
    }


    /**
     * GL puts the origin at the bottom left while the rectangles are top-left based, so y is
     * surfaceHeight minus the rectangle's bottom; for a 1000-high surface and a rect with top 100
     * and height 500, y is 400. The scissor clips drawing to the crop area, and afterwards both
     * scissor and the full viewport are reset for the next frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture == null) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        GLES20.glViewport(mVideoDrawRect.left, mSurfaceHeight - (mVideoDrawRect.top + mVideoDrawRect.height()), mVideoDrawRect.width(), mVideoDrawRect.height());
        if(mVideoCropRect != null){
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(mVideoCropRect.left, mSurfaceHeight - (mVideoCropRect.top + mVideoCropRect.height()), mVideoCropRect.width(), mVideoCropRect.height());
        }
        // A draw failure is logged rather than thrown, so the render loop keeps running.
        try {
            mTextureRender.drawFrame(mSurfaceTexture);
        }catch (Exception e){
            RecorderLog.logErrorThrowable(TAG, "drawFrame failed", e);
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        RecorderLog.logInfo(TAG, "onSurfaceChanged " + width + " " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        reCalculateSourceSize();
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Runs on the GL thread with a current context, which the pipeline and the texture it creates
     * need; the Surface passed to the callback is the decoder's output target.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        RecorderLog.logInfo(TAG, "onSurfaceCreated");
        mTextureRender = new GlPipeline();
        mTextureRender.initialize();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        if (mCallback != null) {
            mCallback.onSurfaceCreated(new Surface(mSurfaceTexture));
        }
    }


    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mCallback != null) {
            mCallback.onFrameAvailable();
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        reCalculateSourceSize();
    }

    /**
     * With a rotation of 90 or 270 the width and height swap, so a 1920x1080 video fits as
     * 1080x1920. Without a valid crop, the whole rotated frame is fitted into the surface. With a
     * crop, the crop size is fitted into the surface and that scale is applied to the whole frame,
     * shifted so the crop origin lands on the fitted rect: a crop at left 100 and width 200 fitted
     * to left 0 and width 400 gives scale 2, draw left -200 and draw right -200 plus 2 times the
     * frame width.
     */
    private void reCalculateSourceSize() {
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
            return;
        }
        boolean swapDim = (((mCurDegrees / 90) % 2) != 0);
        int cropW = swapDim ? mVideoHeight : mVideoWidth;
        int cropH = swapDim ? mVideoWidth : mVideoHeight;
        if(mCropRect != null && mCropRect.width() > 0 && mCropRect.height() > 0){
            mVideoCropRect = ScaleUtil.fitRect(mSurfaceWidth, mSurfaceHeight, (int) mCropRect.width(), (int) mCropRect.height(), mScaleType);
            RecorderLog.logInfo(TAG, "video crop rect:" + mVideoCropRect.toString());

            float scaleW = mVideoCropRect.width() * 1.0f / mCropRect.width();
            float scaleH = mVideoCropRect.height() * 1.0f / mCropRect.height();

            mVideoDrawRect.left = (int) (mVideoCropRect.left - scaleW * mCropRect.left);
            mVideoDrawRect.right = (int) (mVideoDrawRect.left + scaleW * cropW);
            mVideoDrawRect.top = (int) (mVideoCropRect.top - scaleH * mCropRect.top);
            mVideoDrawRect.bottom = (int) (mVideoDrawRect.top + scaleH * cropH);
        } else {
            mVideoCropRect = null;
            mVideoDrawRect = ScaleUtil.fitRect(mSurfaceWidth, mSurfaceHeight, cropW, cropH, mScaleType);
        }
    }


    /**
     * Only 0, 90, 180 and 270 are accepted; before the surface exists the call returns without
     * storing the angle. The pipeline is rotated by the difference from the current angle, then
     * layout is recomputed and a redraw is requested through the frame callback.
     */
    public void setRotation(int degrees) {
        if (degrees != 0 && degrees != 90 && degrees != 180
                && degrees != 270) {
            throw new IllegalArgumentException("Unsupported angle: "
                    + degrees);
        }
        if (mTextureRender == null) {
            return;
        }
        if (degrees != mCurDegrees) {
            mTextureRender.rotate(degrees - mCurDegrees);
            mCurDegrees = degrees;
            reCalculateSourceSize();
            onFrameAvailable(mSurfaceTexture);
        }
    }

    /**
     * A crop equal to the current one, or null when none is set, causes no layout change or
     * redraw.
     */
    public void setCropRect(RectF rectF) {
        if(rectF == null && mCropRect == null) {
            return;
        }
        if(rectF != null && rectF.equals(mCropRect)) {
            return;
        }
        mCropRect = rectF;
        reCalculateSourceSize();
        onFrameAvailable(mSurfaceTexture);
    }

    /**
     * Recomputes the layout and requests a redraw only when the scale type actually changes.
     */
    public void setScaleType(ScaleUtil.ScaleType scaleType){
        if(scaleType != mScaleType){
            mScaleType = scaleType;
            reCalculateSourceSize();
            onFrameAvailable(mSurfaceTexture);
        }
    }


    public void release() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        if (mTextureRender != null) {
            mTextureRender.release();
        }
    }

}
