/*
 * Static logging front end. The level methods verbose, debug, info, warn and error each echo the
 * message to android.util.Log at error priority, and only then pass it to writeToLog if minLevel
 * is at or below that level's android.util.Log constant. The throwable variants add the stack
 * trace after a newline and route it through error or wtf. The short names e and d call error and
 * debug.
 */
package com.dorlera.skyweather.share.logging;

public class Log {
    /**
     * Compared against android.util.Log priorities (VERBOSE 2 up to ERROR 6). The default 0 lets
     * every level through, while for example WARN (5) drops verbose, debug and info but still
     * writes warn and error.
     */
    public static int minLevel;

    private static int writeToLog(int priority, String tag, String message) {
        return 0;
    }

    private static String formatArgs(Object[] args) {
        return "";
    }

    public static void verbose(String tag, String message) {
        android.util.Log.e(tag, message);
        if (minLevel <= android.util.Log.VERBOSE) {
            writeToLog(android.util.Log.VERBOSE, tag, message);
        }
    }

    /**
     * Only the bare message is echoed here without condition; the stack trace is joined to it and
     * passed on only when ERROR passes the minLevel check.
     */
    public static void errorWithMessageAndThrowable(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message);

        if (minLevel <= android.util.Log.ERROR) {
            error(tag, message + "\n" + android.util.Log.getStackTraceString(t));
        }
    }

    public static void errorWithThrowable(String tag, Throwable t) {
        if (minLevel <= android.util.Log.ERROR) {
            error(tag, android.util.Log.getStackTraceString(t));
        }
    }

    /**
     * The args are formatted only after the DEBUG check passes, so filtered calls skip formatting
     * entirely.
     */
    public static void debugArgs(String tag, Object[] args) {
        if (minLevel <= android.util.Log.DEBUG) {
            debug(tag, formatArgs(args));
        }
    }

    public static void debug(String tag, String message) {
        android.util.Log.e(tag, message);

        if (minLevel <= android.util.Log.DEBUG) {
            writeToLog(android.util.Log.DEBUG, tag, message);
        }
    }

    /**
     * No minLevel check applies here or in wtf, so the message and trace are always passed on.
     */
    public static void wtfWithThrowable(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message);
        wtf(tag, message + "\n" + android.util.Log.getStackTraceString(t));
    }

    public static void info(String tag, String message) {
        android.util.Log.e(tag, message);

        if (minLevel <= android.util.Log.INFO) {
            writeToLog(android.util.Log.INFO, tag, message);
        }
    }

    public static void warn(String tag, String message) {
        android.util.Log.e(tag, message);

        if (minLevel <= android.util.Log.WARN) {
            writeToLog(android.util.Log.WARN, tag, message);
        }
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);

        if (minLevel <= android.util.Log.ERROR) {
            writeToLog(android.util.Log.ERROR, tag, message);
        }
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    /**
     * Writes at ERROR priority whatever minLevel is.
     */
    public static void wtf(String tag, String message) {
        android.util.Log.e(tag, message);

        writeToLog(android.util.Log.ERROR, tag, message);
    }
}
