/*
 * French strings for langController: only the three dialog labels are French, while the
 * push-notification and error fields reuse the same English text as en.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class fr extends langController{

    public fr(){
        TITLE_DIALOG = "Alarme";
        CLOSE_DIALOG = "Fermer";
        VIEW_DIALOG = "Ouvrir";
        PUSH_NOTIFICATION_SUCCESS = "Push notification Successfully Registered";
        PUSH_NOTIFICATION_FAIL = "Push notification failed to Register，Retrying";
        INTERNET_SERVER_ERROR = "Internet server error";
        USERNAME_PASSWORD_ERROR = "Incorrect user account or password";
    }
}
