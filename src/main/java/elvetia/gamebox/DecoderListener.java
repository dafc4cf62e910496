package elvetia.gamebox;

/**
 * Events of the video decoder.
 */
public interface DecoderListener {
    /** The decoder failed; codes 100041-100044 tell where. */
    void decoderAbnormal(int errorCode);

    /** A decoded frame was handed to the renderer. */
    void onFrameAvailable();
}
