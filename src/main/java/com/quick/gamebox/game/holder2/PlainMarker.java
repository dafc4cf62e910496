/*
 * Declares an empty class with no fields or methods, so an instance carries only its type.
 */
package com.quick.gamebox.game.holder2;

public class PlainMarker {
}
