/*
 * Backs the config.html settings page. Unlike the socket-based controllers, it creates a
 * token-less HTTP client at construction and opens no socket, and executeCtrl only loads the page
 * on the UI thread. Commands from the page via executeCmd either read settings from the model and
 * push them into page functions (function list, trend setting), save settings through the model,
 * fetch the server version over HTTP, or log out. Logout clears preferences, marks the DB as
 * logged out, switches to the login page and sends the notification unsubscribe request.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.MyWebAccess;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONObject;

public class ConfigController extends Controller {
    private static final String TAG = "ConfigController";
    private static final boolean DEBUG=false;
    private HttpClient httpClient;

    public ConfigController(
            Activity controlActivity,
            WebView mainWebView,
            JavaScriptInterface controlJavaScriptInterface,
            String pageName,
            Project controlProject,
            User controlUser,
            Server controlServer) {
        super(controlActivity,
                mainWebView,
                controlJavaScriptInterface,
                pageName,
                controlProject,
                controlUser,
                controlServer);
        // Called here rather than in executeCtrl, so httpClient exists before any page command
        // reaches getVersion or logout.
        createObj();
    }

    //init http client
    private void createObj()
    {
        if(DEBUG) Log.d(TAG, "createObj");
        httpClient = factory.createHttpClient();
    }

    /*
    * init interface content of control
    * */
    @Override
    public void executeCtrl() {
        if(DEBUG) Log.d(TAG, "executeCtrl");

        // Only the page load needs the UI thread; no connection is opened here.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWebView();
            }
        });
    }

    /*
    * cmd parse execution
    * */
    @Override
    public void executeCmd(String action, Object[] args) {
        // Unlisted actions are ignored.
        switch (action) {
            case "getLanguage":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_LANGUAGE");
                insertLanguage();
                break;
            }
            case "setLanguage":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_SET_LANGUAGE");
                // args[0] is the language value, passed unchanged to the model.
                setLanguage(args[0].toString());
                break;
            }
            case "getVersion":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_VERSION");
                getVersion();
                break;
            }
            case "getFunctionList":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_FUNCTION_LIST");
                getFunctionList();
                break;
            }
            case "saveFunctionList":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_SAVE_FUNCTION_LIST");
                // Eleven positional args map in order to actionLog, alarmLog, alarmSummary, trend,
                // dashboard, tagsInfo, map, nodeStatus, dataLog, stationStatus and
                // wisepaasDashboard; all must be present and non-null.
                saveFunctionList(
                        args[0].toString(),
                        args[1].toString(),
                        args[2].toString(),
                        args[3].toString(),
                        args[4].toString(),
                        args[5].toString(),
                        args[6].toString(),
                        args[7].toString(),
                        args[8].toString(),
                        args[9].toString(),
                        args[10].toString());
                break;
            }

            case "logout":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_LOGOUT");
                logout();
                break;
            }
            case "getTrendSetting":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_TREND_SETTING");
                getTrendSetting();
                break;
            }
            case "saveTrendSetting":{
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_SAVE_TREND_SETTING");
                // No args are used: the stored value is simply flipped.
                saveTrendSetting();
                break;
            }
        }
    }

    // load html of config list
    private void updateWebView()
    {
        if(DEBUG) Log.d(TAG, "updateWebView");
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/config.html");  //load html of config file
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void setLanguage(String lang){
        controlModel.saveLang(lang);
    }

    // clear the application's shared preferences
    // switch to login page and turn off subscribe
    private void logout()
    {
        if(DEBUG) Log.d(TAG, "logout1");
        // Clears every preference key, including the "numberalarm" count written by the alarm
        // summary page.
        MyWebAccess.prefs.edit().clear().apply();

        controlModel.setLogoutToDB();
        // The login page is requested before the unsubscribe and systemDataOff calls, which follow
        // on this same thread.
        controlJavaScriptInterface.changePage(StringProcess.getChangePageURL("login"));
        if(DEBUG) Log.d(TAG, "subscribeNotifyOff2");
        subscribeNotifyOff();
        if(DEBUG) Log.d(TAG, "subscribeNotifyOff3");

        controlModel.systemDataOff();
        if(DEBUG) Log.d(TAG, "subscribeNotifyOff4");
    }

    private void saveFunctionList(String actionLog,String alarmLog,String alarmSummary,String trend,String dashboard,String tagsInfo
    ,String map,String nodeStatus,String dataLog,String stationStatus,String wisepaasDashboard)
    {
        if(DEBUG) Log.d(TAG, "saveFunctionList");
        // Passes the eleven values straight to the model in the same order.
        controlModel.saveFunctionList(actionLog,alarmLog,alarmSummary,trend,dashboard,tagsInfo,map,nodeStatus,dataLog,stationStatus,wisepaasDashboard);
    }

    /*
     * Saves the current user info to the database.
     */
    @Override
    public void saveControllerInfo() {
        if(DEBUG) Log.d(TAG, "saveControllerInfo");
        controlModel.updateUserDB(controlUser);
    }

    private void getFunctionList()
    {
        if(DEBUG) Log.d(TAG, "getFunctionList");

        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(DEBUG) Log.d(TAG, "getFunctionList 1");

                // Read on the UI thread inside the runnable; a null result leaves the page without
                // an insertFunctionList call.
                JSONObject functionListJson = controlModel.getFunctionListJson();

                if(functionListJson!=null) {

                    // The whole JSON object is passed under the key "funcList".
                    String insertFuntionListUrl = StringProcess.getJavascriptFunctionStringByJson(functionListJson, "funcList", "insertFunctionList");
                    mainWebView.loadUrl(insertFuntionListUrl);

                    if(DEBUG) Log.d(TAG, "insertFuntionListUrl "+insertFuntionListUrl);
                }
            }
        });
    }
    private void getVersion()
    {
        if(DEBUG) Log.d(TAG, "getVersion");
        // This controller is the callback; the reply arrives in getVersionResponse.
        httpClient.getVersion(this);
    }
    /**
     * Both branches send the app version to insertVersion. Only success adds the server version;
     * otherwise serverVersion is "". For example, app "1.2" and server "8.3" give
     * {"appVersion":"1.2","serverVersion":"8.3"}.
     */
    public void getVersionResponse(final String receiveMessage)
    {
        if(DEBUG) Log.d(TAG, "getVersionResponse");

        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String appVersion = "";
                    try
                    {
                        appVersion = controlActivity.getPackageManager().
                                getPackageInfo(controlActivity.getPackageName(), 0).versionName;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {

                        // If the package lookup fails, appVersion stays "" and the page still gets
                        // a reply.
                        e.printStackTrace();
                    }

                    String versionJson = "{\"appVersion\":\""+appVersion+"\""
                            +","
                            +"\"serverVersion\":"+"\""+ controlModel.getJSONPropertyString("version",receiveMessage)+"\""
                            +"}";

                    String insertVersionUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(versionJson, "version", "insertVersion");
                    mainWebView.loadUrl(insertVersionUrl);

                    if(DEBUG) Log.d(TAG, "insertVersionUrl "+insertVersionUrl);
                }
            });
        }
        else
        {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String appVersion = "";

                    try
                    {
                        appVersion = controlActivity.getPackageManager().
                                getPackageInfo(controlActivity.getPackageName(), 0).versionName;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {

                        e.printStackTrace();
                    }

                    // On failure, serverVersion is sent as an empty string so the page still
                    // receives both keys.
                    String versionJson = "{\"appVersion\":\""+appVersion+"\""
                            +","
                            +"\"serverVersion\":\"\""
                            +"}";

                    String insertVersionUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(versionJson, "version", "insertVersion");
                    Log.d(TAG,"insertVersionUrl "+insertVersionUrl);
                    mainWebView.loadUrl(insertVersionUrl);
                }
            });
        }
    }

    /*
    * SubscribeNotifyOFF
    * */
    private void subscribeNotifyOff()
    {
        if(DEBUG) Log.d(TAG, "subscribeNotifyOff");

        // The device id identifies which subscription the server should switch off, with "Android"
        // as the platform value.
        String deviceId = controlModel.getSystemInfoDeviceID();
        // No callback is passed, so the result never reaches this controller.
        httpClient.subscribeNotifyOFF(deviceId,"Android");
    }

    private void getTrendSetting()
    {


        // Read before posting and captured as final, so the UI runnable uses the value from this
        // moment.
        final boolean trendSetting = controlModel.getTrendSetting();
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The boolean is sent as the string "true" or "false" under the key "trendGroupId"
                // to insertTrendSetting.
                String trendSettingUrl = StringProcess.getJavascriptFunctionStringByString("trendGroupId",String.valueOf(trendSetting),"insertTrendSetting");
                mainWebView.loadUrl(trendSettingUrl);
            }
        });
    }
    private void saveTrendSetting()
    {

        boolean trendSetting = controlModel.getTrendSetting();
        // Stores the negation as a string, so each call flips the setting: a stored true becomes
        // "false".
        controlModel.saveTrendSetting(String.valueOf(!trendSetting));
    }
}
