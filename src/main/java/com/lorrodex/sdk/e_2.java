package com.lorrodex.sdk;

/**
 * Failure of starting an app in the box: a code (1 = the app crashed, its stack trace in the
 * message), a message, extra text and an extra code.
 */
public interface e_2 {
    void a(int errorCode, String errorMessage, String extraMessage, int extraCode);
}
