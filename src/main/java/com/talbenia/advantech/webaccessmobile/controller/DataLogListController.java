/*
 * Runs the data log list page: executeCtrl clears the DataLogSettingModel instance, builds an
 * HttpClient with the user's server token and loads the bundled dataLogList.html. Commands from
 * the page ask for the node list, the trend groups of a node, the selected node kept in the page's
 * local storage, or the trend setting, and each answer is sent back by loading a javascript: call
 * on the UI thread. HTTP replies reach getNodeListResponse and getHisTrendGroupIdResponse, which
 * inject them only when getHttpResult accepts them.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.customView.DataLogSettingModel;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLogListController extends Controller {
    private final static String TAG = "DataLogListController";
    private static final boolean DEBUG = false;
    DataLogSettingModel model = DataLogSettingModel.getInstance();
    private HttpClient httpClient;
    boolean auth;

    public DataLogListController(Activity activity, WebView mainWebView, JavaScriptInterface javaScriptInterface, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, javaScriptInterface, pageName, project, user, server);
    }

    @Override
    public void executeCtrl() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The model is reset before anything else, so each visit to this page starts from
                // cleared settings on the instance that DataLogController also reads through
                // getInstance.
                model.resetAll();
                createObj();
                updateWebView();
            }
        });
    }

    @Override
    public void executeCmd(String cmd, Object[] values) {
        switch (cmd) {
            case "getLanguage":
                insertLanguage();
                break;
            case "getTrendSetting":
                getTrendSetting();
                break;
            case "getNodeList":
                httpClient.getNodeList(controlProject.getProjectName(), this);
                break;
            case "getHisTrendGroupId":
                // values[0] must be the node name as a String; an empty array throws before any
                // request is made.
                String nodeName = (String) values[0];
                httpClient.getHisTrendGroupId(controlProject.getProjectName(), nodeName, this);
                break;
            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
            case "getSelectedNode":
                try {
                    // The selected node is read from the copy of local storage held by the
                    // JavaScript interface; a missing selectedNode key throws JSONException, which
                    // is logged and leaves the page without an answer.
                    JSONObject jsonObject = controlJavaScriptInterface.getLocalStorageMem();
                    String selectedNode = jsonObject.getString("selectedNode");
                    getSelectedNode(selectedNode);
                } catch (JSONException e) {
                    Log.e("selectedNode", e.getLocalizedMessage());
                }
                break;
        }
    }

    public void createObj() {
        // auth is only reset here; this controller opens no socket connection.
        this.auth = false;
        this.httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/dataLogList.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    @Override
    public void getNodeListResponse(final String data) {
        // Rejected replies are dropped; accepted ones pass the nodeLists property to
        // insertNodeList.
        if (controlModel.getHttpResult(data)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject retObj = controlModel.getJsonObject(data);
                    String nodeListString = controlModel.getJSONPropertyString("nodeLists", retObj);
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(
                            nodeListString, "nodeLists", "insertNodeList");
                    mainWebView.loadUrl(javascriptFunctionString);
                }
            });
        }
    }

    public void getHisTrendGroupIdResponse(final String data) {
        if (controlModel.getHttpResult(data)) {
            Log.d(TAG, "getHisTrendGroupIdResponse ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject retObj = controlModel.getJsonObject(data);
                    // The server's trendList property is passed to the page under the name
                    // dataLogList for insertHisTrendGroupId.
                    String discreteTagNameString = controlModel.getJSONPropertyString("trendList", retObj);
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(
                            discreteTagNameString, "dataLogList", "insertHisTrendGroupId");
                    mainWebView.loadUrl(javascriptFunctionString);
                }
            });
        }
    }

    public void getSelectedNode(final String nodeName) {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The node name is wrapped in double quotes so it reaches the page as a JSON
                // string literal; Node1 becomes "Node1".
                String javascriptFunctionString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(
                        "\"" + nodeName + "\"", "nodeName", "insertSelectedNode");
                mainWebView.loadUrl(javascriptFunctionString);
            }
        });
    }

    private void getTrendSetting() {
        // The setting is read on the calling thread and captured as final for the UI-thread
        // runnable, and the page receives it as the text true or false under the key trendGroupId.
        final boolean trendSetting = controlModel.getTrendSetting();
        Log.d(TAG, "trendSetting " + trendSetting);
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String javascriptFunctionString = StringProcess.getJavascriptFunctionStringByString(
                        "trendGroupId",
                        String.valueOf(trendSetting), "insertTrendSetting");
                mainWebView.loadUrl(javascriptFunctionString);
            }
        });
    }
}
