/*
 * Holds one video buffer with the nTimeStamp value it was queued under in VideoDecoder.
 */
package elvetia.gamebox;

public class FrameData {
    public byte[] data;
    public int timestamp;
    public FrameData(byte[] data, int timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
