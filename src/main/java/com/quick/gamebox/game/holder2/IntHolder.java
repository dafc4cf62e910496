/*
 * Holds a single mutable public int and has no behaviour of its own.
 */
package com.quick.gamebox.game.holder2;

/**
 * 自定义包装类
 */
public class IntHolder {
    public int value;
}
