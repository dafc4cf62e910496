package com.quick.gamebox.utils.fragmentBackHandler;

/**
 * A fragment that may consume a back press; true means it handled it.
 */
public interface BackHandler {
    boolean onBackPressed();
}
