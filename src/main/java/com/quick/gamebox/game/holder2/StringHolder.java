/*
 * Holds one mutable public String that starts empty rather than null.
 */
package com.quick.gamebox.game.holder2;

public class StringHolder {
    public String value = "";
}
