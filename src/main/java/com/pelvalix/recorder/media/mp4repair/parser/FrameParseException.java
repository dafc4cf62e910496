package com.pelvalix.recorder.media.mp4repair.parser;

/**
 * Thrown when codec config or frame bytes cannot be parsed.
 */
public class FrameParseException extends Exception {

    public FrameParseException(String message) {
        super(message);
    }
}
