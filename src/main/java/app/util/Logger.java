package app.util;

import android.util.Log;

/**
 * Application log: exceptions and debug messages go to logcat under one tag.
 */
public class Logger {
    private static final String TAG = "AppYet";

    public static void logException(Throwable throwable) {
        if (throwable != null)
            Log.e(TAG, throwable.toString(), throwable);
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
