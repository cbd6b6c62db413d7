/*
 * Drives the real-time trend page. On start it opens a socket on the "/data" namespace and builds
 * an HTTP client from the user's server token, then loads trend.html into the WebView with the
 * JavaScript bridge exposed as appJsInterface. The page sends commands through executeCmd.
 * Configuration and tag data go out over HTTP and return through the *Response callbacks. Live
 * values are requested with a socket "subscribe" once the auth flag is set, and arrive on the
 * "stream" event. Each result reaches the page as a call string built by StringProcess and loaded
 * into the WebView on the UI thread.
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
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class TrendController extends Controller {
    private static final String TAG = "TrendController";
    /**
     * Created in socketInit and disconnected in releaseResource; socket is the underlying client
     * taken from it.
     */
    private SocketIO socketIO;
    private Socket socket;

    private HttpClient httpClient;

    /**
     * Holds the last subscription message sent by realTrendsSocketRun.
     */
    String socketMsg;

    public TrendController(Activity activity, WebView mainWebView, JavaScriptInterface mainJavaScriptInterface, String pageName, Project proj, User user, Server server) {
        super(activity, mainWebView, mainJavaScriptInterface, pageName, proj, user, server);
    }

    @Override
    public void releaseResource() {
        // socketIO is only assigned in createObj, so this relies on executeCtrl having already
        // run.
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl() {
        // Both steps touch the WebView, so they are posted to the UI thread instead of running on
        // the caller's thread.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }

    public void createObj() {
        // Cleared before the new socket is set up, so a subscription can only follow an
        // authentication reply from this socket.
        auth = false;
        socketInit();
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String methodName, Object[] values) {
        Log.d(TAG, "GET_TREND_BY_PAGE_COMMAND");

        // The case labels are the command names the page sends; an unknown name does nothing.
        switch (methodName){
            case "getTagsData":
                Log.d(TAG, "GET_ACTION" + "    " + "executeCmd" + methodName);
                // The first value is passed through as the tag list string for the HTTP request.
                getTagsData(values[0].toString());
                break;
            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
            case "getLanguage":
                insertLanguage();
                break;
            case "getRealTimeTagValues":
                Log.d(TAG, "GET_ACTION" + "    " + "executeCmd" + "   " + methodName);
                String projectName = controlProject.getProjectName();
                // Expects at least three values from the page in this order: interval, records,
                // tags.
                String interval = values[0].toString();
                String records = values[1].toString();
                String tags = values[2].toString();
                realTrendsSocketRun(projectName, interval, records, tags);
                break;
            case "getRTrendConfig":
                Log.d(TAG, "GET_ACTION" + "    " + "executeCmd" + methodName);
                // The page supplies the node name first and the trend group id second.
                String nodeName = values[0].toString();
                String trendGroupId = values[1].toString();
                getRTrendConfig(nodeName, trendGroupId);
            default:
                break;
        }
    }


    private void socketInit(){
        socketIO = factory.createSocketIO("/data");
        socket = socketIO.getSocket();
        // The listeners are registered before the token is emitted, so a fast "authenticated"
        // reply still finds its handler.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onRealTimeTagValuesStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    private void updateWebView(){
        // DOM storage is enabled along with JavaScript, and getLocalStorageMemAll is one of the
        // page's commands.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/trend.html");
        mainWebView.addJavascriptInterface(this.controlJavaScriptInterface, "appJsInterface");
    }


    private void getRTrendConfig(String nodeName, String trendGroupId){
        // Passes this controller as the receiver of the reply, which getRTrendConfigResponse turns
        // into a page update.
        httpClient.getRTrendConfig(controlProject.getProjectName(), nodeName, trendGroupId, this);
    }

    private void getTagsData(String tags){
        httpClient.getTagsData(controlProject.getProjectName(), tags, this);
    }

    private void realTrendsSocketRun(String projectName, String interval, String records, String tags) {
        try{
            // The subscription is sent only after the server confirms the token, waiting up to
            // SOCKET_AUTH_WAIT_SECONDS; the onAuthenticated listener flips this flag.
            waitForSocketAuth();
            if(auth){
                // The loading view appears only when a subscription is actually sent; the "stream"
                // listener hides it again.
                controlModel.showLoadingView();
                socketMsg = StringProcess.getRealTrendsSocketMsg(projectName, interval, records, tags);
                socket.emit("subscribe", socketMsg);
            }
        }catch (Exception e){
            Log.d(TAG, "socket emmit on " + " error");
        }
    }

    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };

    private Emitter.Listener onRealTimeTagValuesStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Runs on the socket's thread, and runs on every stream message, not only the first.
            controlModel.stopLoadingView();

            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with "" turns the first event argument into text, so a JSON
                    // payload becomes its string form.
                    String receiveText = "" + args[0];
                    Log.d(TAG, "     receiveText               " + receiveText);
                    String insertRealTimeTagValuesUrl = StringProcess.getJavascriptFunctionString(receiveText,"insertRealTimeTagValues");
                    Log.d("I/chromium", "     insertRealTimeTagValuesUrl               "+ insertRealTimeTagValuesUrl);
                    mainWebView.loadUrl(insertRealTimeTagValuesUrl);
                }
            });
        }
    };


    public void getRTrendConfigResponse(String receiveMessage) {
        Log.d(TAG, "getRTrendConfigResponse " + "receiveMessage  " + receiveMessage);
        // Only responses that getHttpResult accepts reach the page; the rest are logged above and
        // dropped.
        if(controlModel.getHttpResult(receiveMessage)){
            Log.d(TAG, "getRTrendConfigResponse " + "ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    // Only the "trendConfig" property is passed to the page function
                    // insertRTrendConfig.
                    String info = controlModel.getJSONPropertyString("trendConfig", jsonObject);
                    String tagsDataUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(info, "trendConfig", "insertRTrendConfig");
                    mainWebView.loadUrl(tagsDataUrl);
                }
            });
        }
    }

    @Override
    public void getTagsDataResponse(String receiveMessage) {
        Log.d(TAG, "getTagsDataResponse " + "receiveMessage  " + receiveMessage);
        if(controlModel.getHttpResult(receiveMessage)){
            Log.d(TAG, "getTagsDataResponse " + "ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    // Same pattern as getRTrendConfigResponse: the "tagsData" property becomes an
                    // insertTagsData call on the page.
                    String info = controlModel.getJSONPropertyString("tagsData", jsonObject);
                    String tagsDataUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(info, "tagsData", "insertTagsData");
                    mainWebView.loadUrl(tagsDataUrl);
                }
            });
        }
    }

    @Override
    public void saveControllerInfo() {
        try{
            // Stores the HTTP client's current token in user attribute 3 and writes the user to
            // the database; any exception is only logged.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
