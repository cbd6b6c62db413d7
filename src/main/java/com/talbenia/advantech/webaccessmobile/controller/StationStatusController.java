/*
 * Serves the station status page: executeCtrl creates an HTTP client with the user's server token
 * and loads stationStatus.html, then page commands reach executeCmd and become HTTP requests for
 * the current project. Node list and station status replies return through the response methods.
 * These pull an array out of the JSON and pass it to a page function on the UI thread. No socket
 * is opened, so releaseResource has nothing to free.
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

public class StationStatusController extends Controller {
    private static String TAG = "StationStatusController";
    /**
     * Set to true to log commands and replies; all logging here is behind this flag except the
     * error in saveControllerInfo.
     */
    private static boolean DEBUG = false;

    private HttpClient httpClient;
    /**
     * Reset in createObj; no other code in this class reads or writes it.
     */
    boolean auth;
    /**
     * Node name taken from the most recent getStationStatus command.
     */
    private String currentNode;


    public StationStatusController(Activity controlActivity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface,
                                   String pageName, Project controlProject, User controlUser, Server controlServer) {
        super(controlActivity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
    }

    @Override
    public void releaseResource() {
    }

    /**
     * createObj runs inside the UI-thread task, so httpClient stays null until that task has
     * executed.
     */
    public void executeCtrl() {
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
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String header, Object[] parameters) {
        if(DEBUG) Log.d(TAG, "executeCmd " + header + " arg " + parameters);
        // Each parameter is cast to String, so a non-String element throws ClassCastException and
        // too few elements throw ArrayIndexOutOfBoundsException. Unknown headers do nothing.
        switch (header) {
            case "getLanguage":
                insertLanguage();
                break;
            case "getNodeList":
                httpClient.getNodeList(controlProject.getProjectName(), this);
                break;
            // getStationStatus takes two strings, setComportStatus three and setDeviceStatus four,
            // all forwarded in order after the project name with this controller as the reply
            // target.
            case "getStationStatus":
                currentNode = (String) parameters[0];
                httpClient.getStationStatus(controlProject.getProjectName(),currentNode,(String) parameters[1],this);
                break;
            case "setComportStatus":
                httpClient.setComportStatus(controlProject.getProjectName(),(String) parameters[0],(String) parameters[1],(String) parameters[2],this);
                break;
            case "setDeviceStatus":
                httpClient.setDeviceStatus(controlProject.getProjectName(),(String) parameters[0],(String) parameters[1],(String) parameters[2],(String) parameters[3],this);
                break;
        }
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/stationStatus.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    public void getNodeListResponse(final String receiveMessage) {
        if(DEBUG) Log.d(TAG, "getNodeListResponse receiveMessage " + receiveMessage);
        // Only successful replies reach the page; the nodeLists property is wrapped into a call to
        // insertNodeList and loaded on the UI thread.
        if(controlModel.getHttpResult(receiveMessage)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject nodeListsJsonObj = controlModel.getJsonObject(receiveMessage);
                    String nodeListsArrayString = controlModel.getJSONPropertyString("nodeLists",nodeListsJsonObj);
                    String insertNodeListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(nodeListsArrayString,"nodeLists","insertNodeList");
                    if(DEBUG) Log.d(TAG, "insertNodeListUrl " + insertNodeListUrl);
                    mainWebView.loadUrl(insertNodeListUrl);
                }
            });
        }
    }

    public void getStationStatusResponse(final String receiveMessage) {
        if(DEBUG) Log.d(TAG, "getStationStatusResponse receiveMessage " + receiveMessage);
        if(controlModel.getHttpResult(receiveMessage)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    String arrayStrings = controlModel.getJSONPropertyString("staComps",jsonObject);
                    // The status array sits one level down: the top-level staComps value is parsed
                    // again as an object, and that object's own staComps property is what goes to
                    // insertStationStatus. For {"staComps":{"staComps":[a,b]}} the page receives
                    // [a,b].
                    JSONObject staCompsJsonObj = controlModel.getJsonObject(arrayStrings);
                    arrayStrings = controlModel.getJSONPropertyString("staComps",staCompsJsonObj);
                    String insertStationStatusUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(arrayStrings,"staComps","insertStationStatus");
                    if(DEBUG) Log.d(TAG, "insertStationStatusUrl " + insertStationStatusUrl);
                    mainWebView.loadUrl(insertStationStatusUrl);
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
