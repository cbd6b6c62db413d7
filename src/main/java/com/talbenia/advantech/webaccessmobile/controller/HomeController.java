/*
 * Runs the home page after login: the constructor starts system data with the user's project and
 * token, executeCtrl loads home.html on the UI thread, and the page's getFunctionList command logs
 * the server database, injects the function list and then the alarm badge. The badge count comes
 * from the shared preference numberalarm and is pushed to the page's insertAlarmSummaryBadge
 * function.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.MyWebAccess;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONObject;

//管理登入後首頁

public class HomeController extends Controller {
    private static final String TAG = "HomeController";
    private static final boolean DEBUG = false;

    public HomeController(Activity activity, WebView mainWebView, JavaScriptInterface jsi, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, jsi, pageName, project, user, server);
        // Called at construction, before executeCtrl loads any page.
        controlModel.systemDataOn(user.getProjectName(), user.getServerToken());
    }

    @Override
    public void executeCtrl() {
        controlActivity.runOnUiThread(new Runnable() {
            public void run() {
                updateWebView();
            }
        });
    }

    @Override
    public void executeCmd(String functionName, Object[] arguments) {
        // Function names other than the two cases below are ignored.
        switch (functionName) {
            //DashBoard 總覽 功能選單
            case "getFunctionList":
                controlModel.logServerDB();
                getFunctionList();
                // The badge is requested after the function list, and both queue their page
                // updates in that order.
                getBadgetNumber();
                break;

            case "getLanguage":
                insertLanguage();
                break;
        }
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/home.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    @Override
    public void saveControllerInfo() {
        // Persists the user as it stands, without copying a token back from an HTTP client as
        // HistoryTrendController and LoginController do.
        controlModel.updateUserDB(controlUser);
    }

    //取得功能清單
    private void getFunctionList() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String insertFunctionListUrl = "";
                JSONObject jsonFuncList = controlModel.getFunctionListJson();
                // A null function list leaves the page without one; no call is made.
                if (jsonFuncList != null) {
                    insertFunctionListUrl = StringProcess.getJavascriptFunctionStringByJson(jsonFuncList, "funcList", "insertFunctionList");
                    Log.d(TAG, "insertFunctionListUrl " + insertFunctionListUrl);
                    mainWebView.loadUrl(insertFunctionListUrl);
                }
            }
        });
    }

    public void getBadgetNumber() {
        // A missing key reads as 0. Only counts above zero are pushed, so a zero count leaves the
        // page's badge untouched; for example numberalarm 3 leads to setBadgetNumber(3).
        int numberAlarm = MyWebAccess.prefs.getInt("numberalarm", 0);
        if (numberAlarm > 0) {
            setBadgetNumber(numberAlarm);
        }
    }

    public void setBadgetNumber(final int badgetNumber) {
        // The count is final so the UI-thread task can capture it; the JSON is built and injected
        // inside that task.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String insertBadgetUrl = "";
                JSONObject jsonStr = controlModel.getBadgetJson(badgetNumber);
                if (jsonStr != null) {
                    // The badge JSON is serialized to text and wrapped as a call to the page's
                    // insertAlarmSummaryBadge.
                    insertBadgetUrl = StringProcess.getJavascriptFunctionString(jsonStr.toString(), "insertAlarmSummaryBadge");
                    Log.d(TAG, "insertBadgetUrl " + insertBadgetUrl);
                    mainWebView.loadUrl(insertBadgetUrl);
                }
            }
        });
    }
}
