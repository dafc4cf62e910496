/*
 * Holds ten public static string IDs. They are not final, so any code may reassign them at
 * runtime, and every later reader sees the new value.
 */
package com.quick.gamebox.common;

public class IdConstants {
    public static String idOne = "YOUR_ID_1";
    public static String idTwo  = "YOUR_ID_2";
    public static String idThree  = "YOUR_ID_3";
    public static String idFour  = "YOUR_ID_4";
    public static String idFive  = "YOUR_ID_5";
    public static String idSix  = "YOUR_ID_6";
    public static String idSeven  = "YOUR_ID_7";
    public static String idEight  = "YOUR_ID_8";
    public static String idNine  = "YOUR_ID_9";
    public static String idTen  = "YOUR_ID_10";
}
