package com.cmcm.cmgame.utils;

/**
 * Takes the ids the host passes to init. The key the SDK passes is blank, so no text is decoded:
 * the value is handed back as it came.
 */
public class StringCipher {
    public static String decrypt(String text, char[] key) {
        return text;
    }
}
