/*
 * Static hooks for user actions on local and repair videos. Every method body is empty except
 * reportRepairFailClick, which builds a metrics string from its arguments.
 */
package com.zensavan.videoandsetting.videos.local;

public class VideoReporter {
    public static void reportRepairClick() {
    }

    public static void reportVideoClassifyClick(String param) {
    }

    public static void reportLocalVideoShare(String param) {
    }

    public static void reportLocalVideoDeleteClick() {
    }

    public static void reportLocalVideoDeleteSuccess() {
    }

    public static void reportLocalVideoDeleteFail() {
    }

    public static void reportVideoPressClick() {
    }

    public static void reportRepairAgainClick() {
    }

    public static void reportRepairDeleteClick() {
    }

    public static void reportRepairHorizontalClick() {
    }

    public static void reportRepairVerticalClick() {
    }

    public static void reportRepairCancelClick() {
    }

    public static void reportRepairFinishClick() {
    }

    public static void reportMenuClick() {
    }

    public static void reportRepairFailClick(String ime, Exception e) {
        // A null exception returns before any string is built.
        if (e == null) {
            return;
        }
        Throwable cause = e.getCause();
        // Joins ime, the message and the cause message with "_", using the class name whenever a
        // message is null. Example: ime "x", message "m" and no cause give "x_m".
        String metrics = ime
                + "_" + (e.getMessage() == null ? e.getClass().getName() : e.getMessage())
                + (cause == null ? "" : ("_" + (cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage())));
    }
}
