/*
 * Application subclass that keeps a static reference to itself and a static SharedPreferences
 * handle for the rest of the app. It resets the stored alarm count to zero each time the process
 * starts.
 */
package com.talbenia.advantech.webaccessmobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MyWebAccess extends Application {

    private static MyWebAccess mInstance;

    private final static String TAG = "MyWebAccess";
    private static boolean DEBUG = false; //Log.d allowed?

    public static SharedPreferences prefs;

    public static Context getContext() {
        if(DEBUG) Log.d(TAG, "getContext");
        // Throws NullPointerException if called before onCreate has set mInstance.
        return mInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(DEBUG) Log.d(TAG, "onCreate");
        mInstance = this;
        prefs = getContext().getSharedPreferences("webaccess_settings", Context.MODE_PRIVATE);
        prefs.edit().putInt("numberalarm", 0).apply();

    }

    public static synchronized MyWebAccess getInstance() {
        return mInstance;
    }
}
