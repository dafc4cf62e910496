/*
 * Holds a view only through a weak reference, so the view can be collected while the holder lives;
 * getView returns null after collection or release.
 */
package com.quick.gamebox.base;

import java.lang.ref.WeakReference;

public abstract class WeakViewHolder<T extends  BaseView> {

    private WeakReference<T> viewRef;

    public WeakViewHolder(T view){
        setView(view);
    }

    public T getView() {
        if (null != viewRef) {
            return viewRef.get();
        }
        return null;
    }

    public void setView(T view) {
        this.viewRef = new WeakReference<T>(view);
    }

    public void release() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }
}
