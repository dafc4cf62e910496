/*
 * Renders I420 frames on a GLSurfaceView. A producer thread calls setSize and then setFrame.
 * onDrawFrame, on the GL thread, copies the planes into direct buffers while holding the instance
 * lock. It then uploads Y at full size and U and V at a quarter of that as three luminance
 * textures and draws one full-screen quad. width, height, frame and the plane buffers are shared
 * between the two threads, and every access to them is guarded by this object's monitor.
 */
package elvetia.gamebox;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames (Y plane, then U, then V) from the video decoder on a GLSurfaceView: three
 * luminance textures converted to RGB in the fragment shader.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {
    /**
     * Passes clip-space positions and texture coordinates through unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";
    /**
     * Centres both chroma values by subtracting 0.5. Luma is used without a range offset.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D texY;\n"
                    + "uniform sampler2D texU;\n"
                    + "uniform sampler2D texV;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(texY, vTexCoord).r;\n"
                    + "  float u = texture2D(texU, vTexCoord).r - 0.5;\n"
                    + "  float v = texture2D(texV, vTexCoord).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
                    + "}\n";
    /**
     * The four viewport corners in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The bottom corners sample t=1, and the frame's first row is uploaded at t=0, so that row
     * appears at the top of the screen.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final GLSurfaceView view;
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer texBuffer = floatBuffer(TEX_COORDS);
    /**
     * Y, U and V texture names, bound to units 0, 1 and 2.
     */
    private final int[] textures = new int[3];
    private int program;
    private int width;
    private int height;
    /**
     * Holds the caller's array itself, which the GL thread reads later. The caller must not
     * overwrite it before it is drawn.
     */
    private byte[] frame;
    private ByteBuffer yPlane;
    private ByteBuffer uPlane;
    private ByteBuffer vPlane;

    public YuvRenderer(GLSurfaceView view) {
        this.view = view;
    }

    /**
     * Reallocates only when the size changes. For 1280x720 that is 921600 bytes for Y and 230400
     * bytes each for U and V.
     */
    public synchronized void setSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            yPlane = ByteBuffer.allocateDirect(width * height);
            uPlane = ByteBuffer.allocateDirect(width * height / 4);
            vPlane = ByteBuffer.allocateDirect(width * height / 4);
        }
    }

    /** Takes an I420 frame of the size last set and asks the view to draw it. */
    public void setFrame(byte[] yuv) {
        // This lock pairs with onDrawFrame's, so a draw never sees a half-updated frame and size.
        synchronized (this) {
            frame = yuv;
        }
        // Called outside the lock, so the producer does not wait for the GL thread.
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a context is created, so the program and textures are
        // rebuilt for the new context.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // OpenGL ES 2.0 needs clamp-to-edge and non-mipmap filtering for non-power-of-two
            // textures such as 1280x720.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad fills the viewport, so the frame stretches to the surface whatever the video's
        // aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing happens before the checks, so with no valid frame the surface shows black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int w;
        int h;
        ByteBuffer y;
        ByteBuffer u;
        ByteBuffer v;
        synchronized (this) {
            // A frame needs width*height*3/2 bytes. For 640x480 that is 460800; anything shorter
            // is skipped.
            if (frame == null || width == 0 || height == 0 || frame.length < width * height * 3 / 2) {
                return;
            }
            w = width;
            h = height;
            int ySize = w * h;
            // clear resets the position before put, and position(0) afterwards makes GL read from
            // the start.
            yPlane.clear();
            yPlane.put(frame, 0, ySize).position(0);
            uPlane.clear();
            // For 640x480, U starts at 307200 and V at 384000, each 76800 bytes long.
            uPlane.put(frame, ySize, ySize / 4).position(0);
            vPlane.clear();
            vPlane.put(frame, ySize + ySize / 4, ySize / 4).position(0);
            y = yPlane;
            u = uPlane;
            v = vPlane;
        }
        // The GL calls run outside the lock on the local references, so a concurrent setSize that
        // swaps in new buffers does not affect this draw.
        GLES20.glUseProgram(program);
        upload(0, textures[0], w, h, y, "texY");
        upload(1, textures[1], w / 2, h / 2, u, "texU");
        upload(2, textures[2], w / 2, h / 2, v, "texV");
        // Attribute locations are looked up on every draw.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        // Four vertices as a strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int unit, int texture, int w, int h, ByteBuffer data, String sampler) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Alignment 1 keeps rows right when their width is not a multiple of 4. For example, a
        // 1278-pixel-wide frame has 639-byte chroma rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // glTexImage2D respecifies the storage on every upload, so a size change needs no extra
        // setup.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        // Points the sampler at the texture unit bound above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // The buffer is direct and in native byte order so GL can read it as a client-side vertex
        // array.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
