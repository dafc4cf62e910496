/*
 * Holds one object through a weak reference, so holding it does not keep that object alive.
 */
package com.quick.gamebox.game.permission;

import java.lang.ref.WeakReference;

public class WeakHolder<T> {

    private WeakReference<T> reference;

    public WeakHolder(T object){
        reference = new WeakReference<T>(object);
    }
}
