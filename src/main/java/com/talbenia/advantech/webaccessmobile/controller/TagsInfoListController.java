/*
 * Drives the paged tag list page: the constructor creates an HTTP client with the user's server
 * token, executeCtrl loads tagsInfoList.html, and page commands arrive in executeCmd. A
 * getTagsListByPage command becomes an HTTP request. Its reply returns through
 * getTagListByPageResponse, which passes the tag list and total count to the page function
 * insertTagsList on the UI thread. saveControllerInfo writes the client's token back to the stored
 * user.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONObject;

public class TagsInfoListController extends Controller {
    private static final String TAG = "TagsInfoListController";
    private HttpClient httpClient;

    public TagsInfoListController(Activity controlActivity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface,
                                  String pageName, Project controlProject, User controlUser, Server controlServer) {
        super(controlActivity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
        // The client is made in the constructor, so it exists before executeCtrl loads the page.
        createObj();
    }

    public void executeCtrl() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWebView();
            }
        });
    }

    public void createObj() {
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String header, Object[] parameters) {
        Log.d(TAG, "TagsInfoList  executeCmd     " + header);
        switch (header) {
            case "getLanguage":
                insertLanguage();
                break;
            case "getTagsListByPage":
                // Expects start id, count per page and filter, in that order; each is turned into
                // text with toString, so a null element throws NullPointerException.
                getTagListByPage(parameters[0].toString(),parameters[1].toString(),parameters[2].toString());
                break;
            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
            default:
                break;
        }
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/tagsInfoList.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void getTagListByPage(String pageStartId, String countPerPage, String filter) {
        // The project name is read from the user here, and the reply arrives in
        // getTagListByPageResponse.
        httpClient.getTagListByPage(controlUser.getProjectName(),pageStartId,countPerPage,filter,this);
    }


    public void getTagListByPageResponse(final String receiveMessage) {
        if(controlModel.getHttpResult(receiveMessage)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    String tagListName = "tagsList";
                    // Extra top-level keys to forward. With one key, jsonString has two slots:
                    // slot 0 holds tagsList and slot 1 holds totalCount.
                    String jsonKeyArray[] = { "totalCount" };
                    String jsonString[] = new String[jsonKeyArray.length+1];
                    jsonString[0] = controlModel.getJSONPropertyString(tagListName,jsonObject);
                    for(int i=0;i<jsonKeyArray.length;i++) {
                        jsonString[i+1] = controlModel.getJSONPropertyString(jsonKeyArray[i],jsonObject);
                    }
                    // Only the first extra key is passed, so adding keys to jsonKeyArray has no
                    // effect unless this call also changes.
                    String insertTagsListUrl = StringProcess.getJavascriptFunctionStringByArrayStringAndString(tagListName,jsonString[0],jsonKeyArray[0],jsonString[1],"insertTagsList");
                    mainWebView.loadUrl(insertTagsListUrl);
                }
            });
        }
    }

    /**
     * Stores the client's current token as attribute 3 of the user and saves the user; any
     * exception is caught and logged.
     */
    public void saveControllerInfo() {
        try {
            controlUser.setAttribute(3,httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }
        catch (Exception e) {
            Log.e(TAG,e.getLocalizedMessage());
        }
    }
}
