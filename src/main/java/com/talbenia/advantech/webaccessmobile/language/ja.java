/*
 * Japanese strings for langController: the constructor sets the three dialog labels in Japanese
 * and keeps en's English text for the four remaining messages.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class ja extends langController{

    public ja(){
        TITLE_DIALOG = "警報";
        CLOSE_DIALOG = "閉じる"; 
        VIEW_DIALOG = "開いた"; 
        PUSH_NOTIFICATION_SUCCESS = "Push notification Successfully Registered";
        PUSH_NOTIFICATION_FAIL = "Push notification failed to Register，Retrying"; 
        INTERNET_SERVER_ERROR = "Internet server error";
        USERNAME_PASSWORD_ERROR = "Incorrect user account or password";
    }
}
