package com.talbenia.advantech.webaccessmobile.service;

import android.content.Context;
import android.util.Log;

import com.talbenia.advantech.webaccessmobile.tool.DialogMessage;
import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.Model;

/**
 * The push path's one shared helper: it holds the dialog that shows pushed messages until the
 * dialog releases it (ServiceHelperKitKat.releaseDialogResource).
 */
public class ServiceHelper {
    private static final String TAG = "ServiceHelper";
    private static final boolean DEBUG = false;

    private static ServiceHelper instance;
    protected static DialogMessage dialogMessage;

    protected Context context;
    private Factory factory = Factory.getInstance();

    protected ServiceHelper(Context context) {
        this.context = context;
    }

    /**
     * Always builds the KitKat helper, on the application context so the singleton keeps no
     * activity alive; synchronized so two first callers get one instance.
     */
    public static synchronized ServiceHelper createInstance(Context context) {
        if (instance == null) {
            instance = new ServiceHelperKitKat(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows a pushed message over other apps, in the user's language; must run on the main thread.
     */
    public void showPushMessage(String message, String tagName) {
        if (DEBUG) Log.d(TAG, "showPushMessage " + tagName);
        // The dialog is built once, in the language saved at that moment, and kept until
        // ServiceHelperKitKat.releaseDialogResource clears it.
        if (dialogMessage == null) {
            Model model = factory.createModel(context);
            dialogMessage = factory.createDialogMessage(context, model.getLang());
            // The Model is only needed for the language, so its database is closed at once.
            model.closeDB();
        }
        // When isShowDialog says no, the message is dropped, not queued.
        if (dialogMessage.isShowDialog(context)) {
            dialogMessage.showDialogMessage(context, message, tagName);
        }
    }
}
