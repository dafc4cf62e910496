/*
 * Binds a TimedSource to one cached GL texture id that subclasses create. init must come before
 * prepare or getTextureId. prepare creates the texture only when the calling thread has not yet
 * set its flag, and release clears that flag and deletes the texture.
 */
package com.pelvalix.recorder.media.encode.render.target;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.encode.selector.config.TimedSource;
import com.pelvalix.recorder.media.util.Size;

public abstract class TextureTarget<T> {

    protected TimedSource<T> config;
    /**
     * 标识缓存的TextureId是否是对应的渲染线程的
     */
    private final ThreadLocal<Boolean> initialized = new ThreadLocal<>();
    /**
     * 缓存的纹理id，由target自己管理释放
     */
    private int textureId = -12345;

    TextureTarget() {
    }

    public void init(TimedSource<T> config) {
        if (config == null || config.src == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    public final void prepare(Size size) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        // A thread that has not prepared first deletes any id held, even one made on another
        // thread, then creates a new texture and keeps element 0 of the returned array.
        if (initialized.get() == null || !initialized.get()) {
            deleteTexture();
            textureId = createTextures(size)[0];
            initialized.set(true);
        }
    }

    /**
     * 资源释放
     */
    public void release() {
        initialized.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        if (textureId != -12345 && textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        }
        if (initialized.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    abstract int[] createTextures(Size size);
}
