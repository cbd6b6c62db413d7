package com.crashlytics.android;

import android.util.Log;

/**
 * Plain stand-in for the crash reporting kit, which no registry serves: reports go to the log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Nothing reaches a crash report here, unlike Crashlytics, which records the throwable as a
     * non-fatal.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
