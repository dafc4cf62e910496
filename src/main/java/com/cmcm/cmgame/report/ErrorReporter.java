/*
 * Records an SDK error as a cmgame_error event, then hands it to the host's error listener if one
 * is set.
 */
package com.cmcm.cmgame.report;

import com.cmcm.cmgame.GameErrorListener;
import com.cmcm.cmgame.utils.AppContext;

/** SDK errors; the host's error listener hears them too. */
public class ErrorReporter {
    public void report(int module, int code, String message, String detail, String extra) {
        EventReporter.getInstance().send("cmgame_error", "module", module, "code", code, "message", message,
                "detail", detail, "extra", extra);
        GameErrorListener listener = AppContext.getGameErrorListener();
        if (listener != null) {
            // The listener gets message and detail joined by one space. A null part appears as the
            // text null through string concatenation.
            listener.onError(message + " " + detail);
        }
    }
}
