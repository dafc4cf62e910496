/*
 * Callbacks the floating button sends on tap and on removal.
 */
package com.quick.gamebox.view.floatingview;

public interface MagnetViewListener {
    void onRemove(FloatingMagnetView magnetView);

    void onClick(FloatingMagnetView magnetView);
}
