package com.google.android.exoplayer;

public final class a_2 {
    /**
     * Fixed once at class load: 1020 when SDK_INT is below 23, otherwise 6396.
     */
    public static final int a = (android.os.Build.VERSION.SDK_INT < 23 ? 1020 : 6396);
}
