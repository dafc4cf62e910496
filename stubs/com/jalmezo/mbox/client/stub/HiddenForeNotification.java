// Stand-in for the mbox runtime's hidden foreground-notification constants (not served): the
// notification channel the app's own notifications share.
package com.jalmezo.mbox.client.stub;

public class HiddenForeNotification {
    public static final String CHANNEL_ONE_ID = "mbox_channel_one";
    public static final String CHANNEL_ONE_NAME = "mbox";
}
