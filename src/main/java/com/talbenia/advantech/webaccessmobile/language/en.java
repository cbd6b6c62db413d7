/*
 * English strings: the constructor fills each of the seven langController fields with English
 * dialog labels, push-registration results and login error messages.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class en extends langController{

    public en(){
        TITLE_DIALOG = "Alarm";
        CLOSE_DIALOG = "Close";
        VIEW_DIALOG = "Open";
        PUSH_NOTIFICATION_SUCCESS = "Push notification Successfully Registered";
        PUSH_NOTIFICATION_FAIL = "Push notification failed to Register，Retrying";
        INTERNET_SERVER_ERROR = "Internet server error";
        USERNAME_PASSWORD_ERROR = "Incorrect user account or password";
    }
}
