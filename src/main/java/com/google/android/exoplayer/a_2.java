package com.google.android.exoplayer;

public final class a_2 {
    /**
     * Fixed once at class load: 1020 when o.a is below 23, otherwise 6396.
     */
    public static final int a = (com.google.android.exoplayer.f.o.a < 23 ? 1020 : 6396);
}
