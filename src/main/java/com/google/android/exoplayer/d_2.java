/*
 * Immutable holder of a name string a and a flag b.
 */
package com.google.android.exoplayer;

public final class d_2 {
    public final boolean b;
    public final String a;

    d_2(String name, boolean adaptive) {
        this.a = name;
        this.b = adaptive;
    }
}
