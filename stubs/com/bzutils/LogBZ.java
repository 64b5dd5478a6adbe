// Stand-in for the bzutils logging helper: writes to android.util.Log.
package com.bzutils;

import android.util.Log;

public class LogBZ {

    private static final LogBZ INSTANCE = new LogBZ();
    private static String tag = "LogBZ";
    private static boolean debug = true;

    public static LogBZ getInstance() {
        return INSTANCE;
    }

    public void setTAG(String newTag) {
        tag = newTag;
    }

    public void setDEBUG(boolean value) {
        debug = value;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
