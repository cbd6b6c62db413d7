package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the push service's client, which no registry serves: it only notes the start.
 * Pushed messages reach the app here through the start (AppStart's "push" line).
 */
public class PushManager {
    private static final String TAG = "PushManager";

    /**
     * apiKey is ignored here, while the real client registers with it.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.d(TAG, "startWork " + loginType + " " + context.getPackageName());
    }
}
