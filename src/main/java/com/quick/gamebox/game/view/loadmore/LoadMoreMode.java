/*
 * Lists the two load-more triggers; fromIndex maps 1 to SCROLL and 0 or any other value to CLICK.
 */
package com.quick.gamebox.game.view.loadmore;

public enum LoadMoreMode {
    CLICK,
    SCROLL;

    static LoadMoreMode fromIndex(int attr ) {
        switch ( attr ) {
            case 1:
                return SCROLL;
            case 0:
            default:
                return CLICK;
        }
    }
}
