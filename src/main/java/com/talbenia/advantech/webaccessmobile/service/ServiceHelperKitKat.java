package com.talbenia.advantech.webaccessmobile.service;

import android.content.Context;

/**
 * The helper for KitKat and later, the only systems the app runs on.
 */
public class ServiceHelperKitKat extends ServiceHelper {

    /**
     * Package-private, so only createInstance builds it.
     */
    ServiceHelperKitKat(Context context) {
        super(context);
    }

    /**
     * Drops the dialog once it is closed, so the next push builds a new one.
     */
    public static void releaseDialogResource() {
        // The field is static, so this clears the dialog for every helper.
        dialogMessage = null;
    }
}
