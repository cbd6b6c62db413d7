/*
 * Korean strings for langController: only the dialog title is Korean, while the close and open
 * labels and the four messages use the same English text as en.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class ko extends langController{

    public ko(){
        TITLE_DIALOG = "알람";
        CLOSE_DIALOG = "Close";
        VIEW_DIALOG = "Open";
        PUSH_NOTIFICATION_SUCCESS = "Push notification Successfully Registered";
        PUSH_NOTIFICATION_FAIL = "Push notification failed to Register，Retrying";
        INTERNET_SERVER_ERROR = "Internet server error";
        USERNAME_PASSWORD_ERROR = "Incorrect user account or password";
    }
}
