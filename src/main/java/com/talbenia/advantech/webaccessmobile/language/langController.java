/*
 * Base holder of seven public, mutable UI strings; each language subclass assigns every field in
 * its constructor, and a plain langController leaves them null.
 */
package com.talbenia.advantech.webaccessmobile.language;

public class langController {

    public String TITLE_DIALOG;
    public String CLOSE_DIALOG;
    public String VIEW_DIALOG;
    public String PUSH_NOTIFICATION_SUCCESS;
    public String PUSH_NOTIFICATION_FAIL;
    public String INTERNET_SERVER_ERROR;
    public String USERNAME_PASSWORD_ERROR;
}
