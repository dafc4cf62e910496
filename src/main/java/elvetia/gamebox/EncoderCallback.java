/*
 * AacEncoder calls onEncodedData with presentation times in microseconds, and calls
 * onFormatChanged when the output format changes.
 */
package elvetia.gamebox;

import android.media.MediaFormat;

public interface EncoderCallback {

    void onRawData(byte[] data, long pts);

    void onEncodedData(byte[] data, long pts);

    void onFormatChanged(MediaFormat newFormat);

    void onInputFormatReady(MediaFormat inputFormat);
}
