/*
 * Exception whose flag a is set only through the package-private constructor; both public
 * constructors leave it false.
 */
package com.google.android.exoplayer;

public final class f_2 extends Exception {
    public final boolean a;

    f_2(Throwable cause, boolean recoverable) {
        super(cause);
        this.a = recoverable;
    }

    public f_2(String message) {
        super(message);
        this.a = false;
    }

    public f_2(Throwable cause) {
        super(cause);
        this.a = false;
    }
}
