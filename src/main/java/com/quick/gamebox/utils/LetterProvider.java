package com.quick.gamebox.utils;

/**
 * Always returns the letter "A".
 */
public class LetterProvider {
    public static String getLetter() {
        return "A";
    }
}
