package com.pelvalix.recorder.media.mux;

import android.media.MediaFormat;

/**
 * A track to add to the muxer: its format and whether it is video.
 */
public class TrackFormat {

    public final MediaFormat format;
    public final boolean isVideo;

    public TrackFormat(MediaFormat format) {
        this.format = format;
        String mime = format.getString(MediaFormat.KEY_MIME);
        this.isVideo = mime != null && mime.startsWith("video/");
    }
}
