package com.cmcm.cmgame.utils;

import java.util.Random;

public class RandomUtils {
    private static final Random RANDOM = new Random();

    /** 0 (inclusive) to bound (exclusive). */
    public static int randomInt(int bound) { return RANDOM.nextInt(bound); }

    /** min (inclusive) to max (exclusive). */
    public static int randomInRange(int min, int max) { return min + RANDOM.nextInt(max - min); }
}
