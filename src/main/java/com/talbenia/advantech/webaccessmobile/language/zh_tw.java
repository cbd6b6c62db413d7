/*
 * Traditional Chinese strings for langController; unlike the other language classes, all seven
 * fields, including the push and error messages, are translated.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class zh_tw extends langController{

    public zh_tw(){
        TITLE_DIALOG = "警報";
        CLOSE_DIALOG = "關閉";
        VIEW_DIALOG = "開啟";
        PUSH_NOTIFICATION_SUCCESS = "推播註冊成功";
        PUSH_NOTIFICATION_FAIL = "推播註冊失敗，重新註冊中";
        INTERNET_SERVER_ERROR = "網路或伺服器異常";
        USERNAME_PASSWORD_ERROR = "帳號或密碼錯誤";
    }
}
