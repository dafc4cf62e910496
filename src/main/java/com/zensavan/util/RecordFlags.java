/*
 * Holds process-wide recorder state as public static volatile booleans that any component reads
 * and writes directly; all start false. Volatile makes each write visible to other threads at
 * once, but each flag is read and written on its own with no locking.
 */
package com.zensavan.util;

/**
 * Process-wide state flags of the recorder, shared by the service, windows and pages.
 */
public class RecordFlags {
    public static volatile boolean recording;
    public static volatile boolean paused;
    public static volatile boolean requestingPermission;
    public static volatile boolean recordBlocked;
    public static volatile boolean moveBlocked;
    public static volatile boolean floatWindowShown;
    public static volatile boolean keepFloatWindow;
    public static volatile boolean playerForeground;
    public static volatile boolean isPreviewing;
    public static volatile boolean liveStreaming;
    public static volatile boolean allowFallback;
    public static volatile boolean isDictating;
    public static volatile boolean isMicEnabled;
    public static volatile boolean isCoverEnabled;
    public static volatile boolean isBgmEnabled;
}
