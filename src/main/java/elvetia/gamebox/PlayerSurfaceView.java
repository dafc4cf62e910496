package elvetia.gamebox;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface for decoding straight to the screen. A size change sends message 1 to the handler so
 * the owner can fit the view to the video.
 */
public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private Handler handler;

    public PlayerSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    public void release() {
        getHolder().removeCallback(this);
        handler = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
