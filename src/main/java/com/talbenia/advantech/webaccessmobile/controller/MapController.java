/*
 * Shows a project map in the WebView and keeps it fed with server data. executeCtrl, on the UI
 * thread, first calls createObj, which makes an HTTP client, opens a socket on "/data" and
 * authenticates it with the user's token, and stores the project's host and name as local storage
 * memory; then updateWebView loads a map page. The page's script calls executeCmd, which either
 * starts HTTP requests whose replies come back through getNodeListResponse, getMapConfigResponse
 * and completion, or subscribes to tag values over the socket, whose "stream" events are pushed
 * back into the page. The auth flag, set by the "authenticated" event, gates each subscription.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.R;
import com.talbenia.advantech.webaccessmobile.define.HttpHandler;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapController extends Controller implements HttpHandler
{
    private final static String TAG = "MapController";
    private final static boolean DEBUG = false;
    /**
     * Chooses the page in updateWebView: "bmapPage" loads its asset directly, and any other name
     * loads a Google map page.
     */
    String pageName;
    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;
    String socketMsg;
    /**
     * Kept so that a repeated key check does not stack a second warning while the first is still
     * showing.
     */
    AlertDialog intervalDialog;

    public MapController(Activity activity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface, String pageName, Project controlProject, User controlUser, Server controlServer)
    {
        super(activity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
        this.pageName = pageName;
    }


    @Override
    public void releaseResource()
    {
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl(){
        // WebView calls must happen on the UI thread; createObj goes first so the client, the
        // socket and the local storage entry exist before the page loads and starts sending
        // commands.
        controlActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                createObj();
                updateWebView();
            }
        });
    }

    private void socketInit() {
        socketIO = factory.createSocketIO("/data");
        socket = socketIO.getSocket();
        // Both listeners are attached before the authentication emit, so an early "authenticated"
        // reply is not missed.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onSingleValueStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    /**
     * Sets the inherited auth flag that singleValueSocketRun reads after waitForSocketAuth.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            auth = true;
        }
    };


    private Emitter.Listener onSingleValueStream = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            // The payload is turned into a string on the thread that fires the event, and only the
            // WebView work is posted to the UI thread; a null first argument becomes "null".
            final String tmpArg = args[0] + "";
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any stream message ends the loading view, even one that does not parse into
                    // an object.
                    controlModel.stopLoadingView();
                    JSONObject eachTagsJsonObj = controlModel.getJsonObject(tmpArg);

                    if(eachTagsJsonObj != null)
                    {
                        String eachTagsJsonStr = controlModel.getJSONPropertyString("Tags", eachTagsJsonObj);
                        // An empty Tags value is sent as "[]" so the page function still receives
                        // an array.
                        if(eachTagsJsonStr.equals("")) {
                            eachTagsJsonStr = "[]";
                        }
                        // Builds a script string for the page function insertTagValue from the tag
                        // array; loadUrl runs it inside the loaded page.
                        String Tags = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(eachTagsJsonStr, "tagInfos", "insertTagValue");
                        mainWebView.loadUrl(Tags);
                    }
                }
            });
        }
    };

    public void createObj()
    {
        // Reset so that a previous socket's authentication cannot let a subscription through
        // before the new socket has authenticated.
        auth = false;
        httpClient = factory.createHttpClient(controlUser.getServerToken());
        socketInit();

        JSONArray tmpLocalStorageMem = new JSONArray();
        JSONObject tmpJsonObj = new JSONObject();

        String[] tmpCombineIP = controlProject.getIP().replace("http://", "").split(":");

        String postIP = controlProject.getIP();
        if(tmpCombineIP.length > 0)
            postIP = tmpCombineIP[0];
        try
        {
            tmpJsonObj .put("ip", postIP);
            tmpJsonObj .put("projectName", controlProject .getProjectName());
        }
        catch (JSONException e)
        {
            Log.e(TAG, "createObj " + e.getLocalizedMessage());
        }
        tmpLocalStorageMem.put(tmpJsonObj);
        super.setLocalStorageMem(tmpLocalStorageMem);
    }

    private void checkGoogleMapAPIKey()
    {
        try
        {
            // Reads the key that MapListController stores; if reading it throws, the error is only
            // logged and no warning is shown, so the warning appears only for a key that is
            // present but blank.
            String googleMapKey = controlJavaScriptInterface.getLocalStorageMem().getString("GoogleMapKey");
            if(googleMapKey.trim().equals(""))
                googleMapKeyWarningDialog();
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private void googleMapKeyWarningDialog()
    {
        // A new dialog is built only when none exists yet or the last one was dismissed.
        if (intervalDialog == null || !intervalDialog.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(controlActivity);
            builder.setMessage(controlActivity.getString(R.string.google_map_key_missing_message))
                    .setTitle(R.string.data_log_warning_title);

            // Add the buttons
            builder.setPositiveButton(R.string.ok, null);

            // Create the AlertDialog
            intervalDialog = builder.create();
            intervalDialog.show();
        }
    }

    /**
     * Reads an HTML asset whole and puts the URL-encoded Google Maps key right after every
     * occurrence of "api/js?sensor=false&key=", so a key "a b" goes in as "a+b". Returns "" if
     * reading the key or the asset fails, which leaves the page empty.
     */
    private String updateGoogleMapKeyInHtml(String fileName)
    {
        String googleMapKey;
        String htmlHeaderContent = "";
        InputStream insHeader;
        int size;
        byte[] buffer;
        String apiVersion = "api/js?sensor=false&key=";

        try
        {
            googleMapKey = controlJavaScriptInterface.getLocalStorageMem().getString("GoogleMapKey");

            insHeader = controlActivity.getAssets().open(fileName);
            size = insHeader.available();
            buffer = new byte[size];
            insHeader.read(buffer);
            insHeader.close();
            htmlHeaderContent = new String(buffer);

            htmlHeaderContent = htmlHeaderContent.replace(apiVersion, apiVersion + URLEncoder.encode(googleMapKey, "UTF-8"));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException " + e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException " + e.getLocalizedMessage());
        }
        return htmlHeaderContent;
    }

    private void updateWebView() {
        String htmlHeaderContent;
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
        // The "bmapPage" page is loaded as a plain asset, with no key check or key insertion.
        if(pageName.equals("bmapPage")) {
            mainWebView.loadUrl("file:///android_asset/bmapPage.html");
        }
        else {
            checkGoogleMapAPIKey();
            // Push type "baidu" selects mapInChina.html; any other type selects map.html.
            if (controlModel.getPushMessageType().equals("baidu")) {
                htmlHeaderContent = updateGoogleMapKeyInHtml("mapInChina.html");
                // Using the asset's own URL as base lets relative links inside the edited HTML
                // resolve against the asset folder.
                mainWebView.loadDataWithBaseURL("file:///android_asset/mapInChina.html",
                        htmlHeaderContent, "text/html; charset=UTF-8", "UTF-8", null);
            } else {
                htmlHeaderContent = updateGoogleMapKeyInHtml("map.html");
                mainWebView.loadDataWithBaseURL("file:///android_asset/map.html",
                        htmlHeaderContent, "text/html; charset=UTF-8", "UTF-8", null);
            }
        }
    }

    @Override
    public void executeCmd(String type, Object[] jsonCmdArray)
    {
        switch (type){
            case "getNodeList":
                httpClient.getNodeList(controlProject.getProjectName(), this);
                break;
            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
            case "getMapConfig":
                // Expects node name, map type and map name as the first three elements, in that
                // order.
                if(jsonCmdArray.length > 0) {
                    String nodeName = (String) jsonCmdArray[0];
                    String mapType = (String) jsonCmdArray[1];
                    String mapName = (String) jsonCmdArray[2];
                    httpClient.getMapConfig(controlProject.getProjectName(),nodeName , mapType, mapName, this);
                }
                break;
            case "getLanguage":
                insertLanguage();
                break;
            case "setTagValue":
                httpClient.setTagValue(controlProject.getProjectName(), jsonCmdArray[0].toString(), this);
                break;
            case "getTagValue":
                // Tag values are fetched over the socket rather than by HTTP; they arrive through
                // onSingleValueStream.
                singleValueSocketRun(controlProject.getProjectName(), jsonCmdArray[0].toString());
                break;
            default:
                break;
        }

    }

    @Override
    public void completion(String method, String response)
    {

        switch (method)
        {
            case "setTagValues":
                controlActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject reslutJsonObject = controlModel.getJsonObject(response);
                    }
                });
                break;
        }
    }

    @Override
    public void getNodeListResponse(String receiveMessage){
        // Only replies that getHttpResult accepts reach the page.
        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject httpJson = controlModel.getJsonObject(receiveMessage);
                    // The nodeLists property is handed to the page function insertNodeList.
                    String insertNodeList = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(controlModel.getJSONPropertyString("nodeLists", httpJson), "nodeLists", "insertNodeList");
                    mainWebView.loadUrl(insertNodeList);
                }
            });
        }
    }

    @Override
    public void saveControllerInfo()
    {
        try
        {
            // Copies the HTTP client's current token into user attribute 3 and saves the user; any
            // exception, including one from a client that createObj never made, is only logged.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }
        catch (Exception err)
        {
            Log.e(TAG, err.getLocalizedMessage());
        }
    }

    public void getMapConfigResponse(String receiveMessage)
    {
        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        JSONObject httpJson = controlModel.getJsonObject(receiveMessage);
                        String mapJson = httpJson.getString("mapFile");
                        String regex = "/\\*[\\s\\S]*?\\*/";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(mapJson);
                        if (matcher.find()) {
                            mapJson = mapJson.replace(matcher.group(0), "").trim().replace("'", "\"");
                            String mapJsonString = StringProcess.getJavascriptFunctionString(mapJson, "insertMapConfig");
                            mainWebView.loadUrl(mapJsonString);
                        }
                    }
                    catch (JSONException er)
                    {
                        Log.e(TAG, "getMapListResponse: " + er.getLocalizedMessage());
                    }
                }
            });
        }
    }

    private void singleValueSocketRun(String projectName, String tagName)
    {
        try
        {
            waitForSocketAuth();
            // auth is read after waitForSocketAuth returns; if it is still false the request is
            // dropped without any message to the page.
            if (auth)
            {
                // The loading view shown here is hidden by the next stream message in
                // onSingleValueStream.
                controlModel.showLoadingView();

                socketMsg = StringProcess.getSingleValueSocketMsg(projectName ,tagName);
                socket.emit("subscribe", socketMsg);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "socket emmit on  error " + e.getLocalizedMessage());
        }
    }
}
