/*
 * Holds event types; InsEnd is an empty marker event.
 */
package com.lorrodex.sdk.beans;

public class EventBusClass {

    public static class InsEnd {
    }

}
