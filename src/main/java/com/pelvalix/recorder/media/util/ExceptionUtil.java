/*
 * Groups the checked exception types for timestamp, sync, size, space, interruption and
 * file-format failures. Each extends Exception directly, so callers must catch or declare it. Each
 * has a message constructor and a message-plus-cause constructor that keeps the underlying failure
 * in getCause.
 */
package com.pelvalix.recorder.media.util;

public class ExceptionUtil {

    public static class LargePTSIntervalException extends Exception {
        public LargePTSIntervalException(String message) {
            super(message);
        }

        public LargePTSIntervalException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class FileTooLargeException extends Exception {
        public FileTooLargeException(String message) {
            super(message);
        }

        public FileTooLargeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class PTSNegativeException extends Exception {
        public PTSNegativeException(String message) {
            super(message);
        }

        public PTSNegativeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class PTSErrorException extends Exception {
        public PTSErrorException(String message) {
            super(message);
        }

        public PTSErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class AVSyncException extends Exception {
        public AVSyncException(String message) {
            super(message);
        }

        public AVSyncException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Shares its simple name with java.lang.InterruptedException but extends Exception, not that
     * class, so catching one does not catch the other. Inside ExceptionUtil and wherever it is
     * imported, the simple name means this class.
     */
    public static class InterruptedException extends Exception {
        public InterruptedException(String message) {
            super(message);
        }

        public InterruptedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String message) {
            super(message);
        }

        public OutOfSpaceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }

        public UnsupportedFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
