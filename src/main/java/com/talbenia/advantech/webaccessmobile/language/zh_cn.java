/*
 * Simplified Chinese strings for langController: the three dialog labels are Chinese, while the
 * push-notification and error messages keep en's English text.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class zh_cn extends langController{

    public zh_cn(){
        TITLE_DIALOG = "报警";
        CLOSE_DIALOG = "关闭";
        VIEW_DIALOG = "打开";
        PUSH_NOTIFICATION_SUCCESS = "Push notification Successfully Registered";
        PUSH_NOTIFICATION_FAIL = "Push notification failed to Register，Retrying";
        INTERNET_SERVER_ERROR = "Internet server error";
        USERNAME_PASSWORD_ERROR = "Incorrect user account or password";
    }
}
