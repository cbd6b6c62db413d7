/*
 * Loads the bundled tagsInfoGroup.html page into the WebView and answers only the page's
 * getLanguage command; it makes no network requests and holds no client or socket.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;

public class TagsInfoGroupController extends Controller {
    public TagsInfoGroupController(Activity controlActivity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface,
                                   String pageName, Project controlProject, User controlUser, Server controlServer) {
        super(controlActivity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
        // createObj has an empty body, so this call has no effect.
        createObj();
    }

    /**
     * Only loads the page, on the UI thread, because WebView methods must be called there.
     */
    public void executeCtrl() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWebView();
            }
        });
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/tagsInfoGroup.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    @Override
    public void executeCmd(String header, Object[] parameters) {
        Log.d("debug", "GET_ALARM_BY_PAGE_COMMAND");
        // Every header other than getLanguage is ignored.
        switch (header) {
            case "getLanguage":
                insertLanguage();
                break;
        }
    }

    public void createObj() {

    }
}
