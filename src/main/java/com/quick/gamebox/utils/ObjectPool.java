package com.quick.gamebox.utils;

import java.util.ArrayDeque;

/**
 * Keeps up to maxSize released objects for reuse; acquire returns null when none is kept.
 */
public class ObjectPool<T> {
    private final ArrayDeque<T> pool = new ArrayDeque<>();
    private final int maxSize;

    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized T acquire() {
        return pool.pollFirst();
    }

    /** Drops the object when the pool is full or already holds it. */
    public synchronized void release(T object) {
        if (object != null && pool.size() < maxSize && !pool.contains(object)) {
            pool.addFirst(object);
        }
    }
}
