/*
 * An IOException subtype whose four constructors pass the message and cause straight to
 * IOException, so any IOException handler catches it.
 */
package com.pelvalix.recorder.media.mp4repair.util;

import java.io.IOException;

public class RepairException extends IOException {
    public RepairException() {
    }

    public RepairException(String message) {
        super(message);
    }

    public RepairException(Throwable cause) {
        super(cause);
    }

    public RepairException(String message, Throwable cause) {
        super(message, cause);
    }
}
