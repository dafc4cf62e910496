/*
 * Holds a single mutable public int and has no behaviour of its own.
 */
package com.quick.gamebox.game.holder2;

public class CounterBean {
    public int value;
}
