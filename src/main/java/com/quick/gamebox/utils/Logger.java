/*
 * Writes log lines to Android's Log. Info and debug output is gated by the static debug flag and
 * built by formatMessage, which fills placeholders with arguments in order; error output is always
 * written, split into chunks.
 */
package com.quick.gamebox.utils;

import android.os.Process;
import android.util.Log;

public class Logger {
    /**
     * Off by default, so logInfo and logDebug write nothing until it is set to true.
     */
    public static boolean debug = false;


    public static void logInfo(String event, String msg, Object... args) {
        if (debug) {
            Log.i(event, getProcessPrefix() + formatMessage(msg, args));
        }
    }

    public static void logDebug(String event, String msg, Object... args) {
        if (debug) {
            Log.d(event, getProcessPrefix() + formatMessage(msg, args));
        }
    }

    /**
     * Reads pid and uid but always returns an empty prefix.
     */
    private static String getProcessPrefix() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String PROCESS_PREFIX;

        PROCESS_PREFIX = "";

        return PROCESS_PREFIX;
    }

    /**
     * Every listed specifier, including %%, is rewritten to %s, then the message is split on %s
     * and the pieces alternate with arguments by position. Example: "id %d of %s" with 7 and "x"
     * splits into "id " and " of ", giving "id 7 of x".
     */
    private static String formatMessage(String msg, Object... args) {
        if (args != null && args.length != 0) {
            StringBuilder builder = new StringBuilder();

            try {
                msg = msg.replaceAll("%d", "%s");
                msg = msg.replaceAll("%c", "%s");
                msg = msg.replaceAll("%b", "%s");
                msg = msg.replaceAll("%x", "%s");
                msg = msg.replaceAll("%o", "%s");
                msg = msg.replaceAll("%f", "%s");
                msg = msg.replaceAll("%a", "%s");
                msg = msg.replaceAll("%e", "%s");
                msg = msg.replaceAll("%g", "%s");
                msg = msg.replaceAll("%h", "%s");
                msg = msg.replaceAll("%%", "%s");
                msg = msg.replaceAll("%n", "%s");
                msg = msg.replaceAll("%x", "%s");
                String[] messageParts = msg.split("%s");

                int i;
                for (i = 0; i < messageParts.length; ++i) {
                    builder.append(messageParts[i]);
                    if (i < args.length) {
                        builder.append(args[i]);
                    }
                }

                // Arguments beyond the pieces are appended with no separator: "a" with 1 and 2
                // gives "a12".
                if (i < args.length) {
                    while (i < args.length) {
                        builder.append(args[i]);
                        ++i;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                builder.append(msg);
            }

            return builder.toString();
        } else {
            return msg;
        }
    }

    /**
     * A null or empty tag or message logs nothing. Longer messages go out in 3072-character
     * pieces: 7000 characters log as 3072, 3072 and 856.
     */
    public static void logError(String tag, String logs) {
        if (tag != null && tag.length() != 0) {
            if (logs != null && logs.length() != 0) {
                while ((long) logs.length() > 3072L) {
                    String temp = logs.substring(0, 3072);
                    logs = logs.substring(3072);
                    Log.e(tag, temp);
                }

                Log.e(tag, logs);
            }
        }
    }
}
