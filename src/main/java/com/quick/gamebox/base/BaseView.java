package com.quick.gamebox.base;

/**
 * Marker interface for views held by a WeakViewHolder.
 */
public interface BaseView {

}
