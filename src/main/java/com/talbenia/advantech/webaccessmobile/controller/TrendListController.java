/*
 * Drives the trend list page. It builds an HTTP client from the user's server token, loads
 * trendList.html and exposes the JavaScript bridge as appJsInterface. Through executeCmd the page
 * asks for the node list, the real-time trend groups of a chosen node, the language and the stored
 * trend setting. HTTP replies come back through getNodeListResponse and getRTrendGroupIdResponse.
 * Each reply has one JSON property taken out and passed to a page function. WebView updates are
 * posted to the UI thread, and no socket is opened.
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

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class TrendListController extends Controller {
    private static final String TAG = "TrendListController";

    private HttpClient httpClient;

    boolean auth;
    String socketMsg;

    public TrendListController(Activity activity, WebView mainWebView, JavaScriptInterface mainJavaScriptInterface, String pageName, Project proj, User user, Server server){
        super(activity, mainWebView, mainJavaScriptInterface, pageName, proj, user, server);
    }

    @Override
    public void executeCtrl() {
        // createObj and updateWebView run on the UI thread because both paths end in WebView
        // calls.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }

    public void createObj() {
        auth = false;
        // The client carries the user's server token; saveControllerInfo later stores whatever
        // token it holds.
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String methodName, Object[] values) {
        Log.d("debug", "GET_ALARM_BY_PAGE_COMMAND");

        // Names come from the page; any name not listed here is silently ignored.
        switch (methodName){
            case "getNodeList":
                Log.d("debug", "GET_ACTION" + "    " + "executeCmd");
                getNodeList();
                break;
            case "getRTrendGroupId":
                Log.d("debug", "GET_ACTION" + "    " + "executeCmd");
                // values[0] is the node chosen in the page.
                String nodeName = values[0].toString();
                getRTrendGroupId(nodeName);
                break;
            case "getLanguage":
                insertLanguage();
                break;
            case "getTrendSetting":
                getTrendSetting();
                break;
            default:
                break;
        }
    }

    private void updateWebView(){
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/trendList.html");
        mainWebView.addJavascriptInterface(this.controlJavaScriptInterface, "appJsInterface");
    }

    private void getNodeList(){
        // The reply returns through getNodeListResponse with the project's node list.
        httpClient.getNodeList(controlProject.getProjectName(), this);
    }

    @Override
    public void getNodeListResponse(String receiveMessage) {
        Log.d("debug", "getNodeListResponse " + "receiveMessage  " + receiveMessage);
        // A failed result leaves the page untouched, apart from the logged message.
        if(controlModel.getHttpResult(receiveMessage)){
            Log.d("debug", "getNodeListResponse " +  "ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    // The "nodeLists" property is wrapped as a call to the page's insertNodeList.
                    String info = controlModel.getJSONPropertyString("nodeLists", jsonObject);
                    String tagsListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(info, "nodeLists", "insertNodeList");
                    mainWebView.loadUrl(tagsListUrl);
                }
            });
        }
    }

    private void getRTrendGroupId(String nodeName){
        // The reply is handled by getRTrendGroupIdResponse for the given node within the current
        // project.
        httpClient.getRTrendGroupId(controlProject.getProjectName(), nodeName, this);
    }

    public void getRTrendGroupIdResponse(String receiveMessage) {
        Log.d("debug", "getRTrendGroupIdResponse " + "receiveMessage  " + receiveMessage);
        if(controlModel.getHttpResult(receiveMessage)){
            Log.d("debug", "getRTrendGroupIdResponse " + "ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    // The "trendList" property becomes an insertRTrendId call, giving the page the
                    // node's trend groups.
                    String info = controlModel.getJSONPropertyString("trendList", jsonObject);
                    String tagsDataUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(info, "trendList", "insertRTrendId");
                    mainWebView.loadUrl(tagsDataUrl);
                }
            });
        }
    }

    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };

    private Emitter.Listener onActionLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            controlModel.stopLoadingView();

            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String receiveText = "" + args[0];
                    Log.d("debug", "     receiveText               " + receiveText);
                    String insertActionLogUrl = StringProcess.getJavascriptFunctionString(receiveText,"insertActionLog");
                    Log.d("I/chromium", "     insertActionLogUrl               "+ insertActionLogUrl);
                    mainWebView.loadUrl(insertActionLogUrl);
                }
            });
        }
    };

    @Override
    public void saveControllerInfo() {
        try{
            // Persists the HTTP client's token as user attribute 3; errors are logged rather than
            // thrown.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private void getTrendSetting(){
        // The setting is read on the calling thread; only the WebView update is posted to the UI
        // thread.
        final boolean trendSetting = controlModel.getTrendSetting();
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The boolean is sent as the text "true" or "false" under the key trendGroupId to
                // insertTrendSetting.
                String insertTrendSettingUrl = StringProcess.getJavascriptFunctionStringByString("trendGroupId", String.valueOf(trendSetting), "insertTrendSetting");
                Log.d("debug", "insert " + insertTrendSettingUrl);
                mainWebView.loadUrl(insertTrendSettingUrl);
            }
        });
    }

    /**
     * Nothing to free here because this controller only uses the HTTP client and never creates a
     * socket.
     */
    @Override
    public void releaseResource() {

    }
}
