/*
 * Draws a mosaic over the current video frame on the GL thread. setup must run first to create the
 * framebuffer, the two RGBA textures and the blur filter's GL state. Each render asks the timeline
 * for the active config, draws the frame into the first texture, then blurs it into the second
 * texture using the config's mask bitmap and shape. release frees the GL objects, the filter and
 * the timeline's bitmaps, so it also has to run where the GL context is current.
 */
package com.pelvalix.recorder.media.encode.mosaic.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.effect.blur.BlurFilter;
import com.pelvalix.recorder.media.filter.ErrorListener;
import com.pelvalix.recorder.media.filter.RenderHost;
import com.pelvalix.recorder.media.encode.mosaic.MosaicConfig;
import com.pelvalix.recorder.media.encode.mosaic.MosaicTimeline;
import com.pelvalix.recorder.media.gl.FrameBufferHelper;
import com.pelvalix.recorder.media.gl.StickerRenderer;

/**
 * gl线程使用的马赛克渲染模块
 */
public class MosaicRenderer {

    private MosaicTimeline timeline;

    private BlurFilter filter;
    private int[] framebuffers = new int[1];
    private int[] textures = new int[2]; // 0位输入纹理，1为输出纹理
    private int width;
    private int height;

    public MosaicRenderer(MosaicTimeline tl) {
        this.timeline = tl;
        filter = new BlurFilter();
        // 不使用主线程资源
        filter.setNotifyListener(new RenderHost() {
            @Override
            public void queueEvent(Runnable task) {
                task.run();
            }

            @Override
            public void requestRender() {
            }
        });
        // Any filter error becomes an unchecked exception thrown out of the filter call; the
        // message is dropped.
        filter.setOnErrorListener(new ErrorListener() {
            @Override
            public void onError(String msg) {
                throw new RuntimeException("mosaic error");
            }
        });
    }

    public void setup(int w, int h) {
        this.width = w;
        this.height = h;
        // 滤镜使用的opengl资源
        filter.init();
        filter.setSurfaceSize(width, height);
        // opengl资源创建(限于gl线程，请直接调用gl函数)
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        FrameBufferHelper.createTextures(2, textures, 0, GLES20.GL_RGBA, w, h);
    }

    /**
     * 渲染马赛克
     *
     * @return 0表示当前无需渲染马赛克，否则返回输出纹理
     */
    public int render(long timeUs, SurfaceTexture input, StickerRenderer stickers) {
        MosaicConfig current = timeline.takeMosaic(timeUs);
        if (current == null) {
            return 0; // 不需要刷新
        }

        // 渲染视频画面
        FrameBufferHelper.bindFrameBuffer(framebuffers[0], textures[0]);
        GLES20.glViewport(0, 0, width, height);
        stickers.draw(input);

        // 渲染马赛克
        FrameBufferHelper.bindFrameBuffer(framebuffers[0], textures[1]);
        filter.setInputTexture(textures[0]);
        filter.drawWithMask(current.bitmap, current.style);
        FrameBufferHelper.unbindFrameBuffer();
        return textures[1];
    }

    public void release() {
        // 释放帧缓冲和纹理
        deleteGlObjects();
        // 释放gl资源
        filter.destroy();
        // 位图资源
        timeline.release();
    }

    // gl线程调用
    private void deleteGlObjects() {
        // opengl资源
        GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        GLES20.glDeleteTextures(2, textures, 0);
    }
}
