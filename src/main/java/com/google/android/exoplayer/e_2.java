/*
 * Overrides y so that a(long) always returns true and p_() always returns 0, while every other
 * override throws IllegalStateException. A caller reaching any of those fails at once, and a(long)
 * never throws its declared f_2.
 */
package com.google.android.exoplayer;

public final class e_2 extends y {
    @Override
    protected q a(int track) {
        throw new IllegalStateException();
    }

    @Override
    protected boolean b() {
        throw new IllegalStateException();
    }

    @Override
    protected boolean c() {
        throw new IllegalStateException();
    }

    @Override
    protected void b(long positionUs) {
        throw new IllegalStateException();
    }

    @Override
    protected void a(long positionUs, long elapsedRealtimeUs) {
        throw new IllegalStateException();
    }

    @Override
    protected void d() {
        throw new IllegalStateException();
    }

    @Override
    protected long e() {
        throw new IllegalStateException();
    }

    @Override
    protected long f() {
        throw new IllegalStateException();
    }

    @Override
    protected boolean a(long positionUs) throws f_2 {
        return true;
    }

    @Override
    protected int p_() {
        return 0;
    }
}
