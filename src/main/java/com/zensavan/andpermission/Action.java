/*
 * Single-method callback that hands one value of type T to its receiver.
 */
package com.zensavan.andpermission;

public interface Action<T> {
    void onAction(T data);
}
