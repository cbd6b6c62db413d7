/*
 * Drives the action log page: executeCtrl opens a socket on the /actionlog namespace,
 * authenticates it with the user's server token, creates an HTTP client and loads the bundled
 * actionLog.html into the WebView. Page commands arrive through executeCmd. Node lists are fetched
 * over HTTP and answered in getNodeListResponse. Log entries are requested with a socket subscribe
 * and pushed back as stream events. The auth flag is set by the authenticated event and gates
 * every subscribe, and each WebView update is posted to the UI thread.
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

public class RealtimeTrendController extends Controller {
    private static final String TAG = "RealtimeTrendController";

    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;

    /**
     * Holds the last subscribe message sent; each getActionLogAndCount request overwrites it.
     */
    String socketMsg;
    /**
     * Sets the shared auth flag when the server acknowledges the authentication emitted in
     * socketInit; actionLogSocketRun checks this flag before subscribing.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };

    /**
     * Handles each pushed action log event. The payload in args[0] becomes text, is wrapped by
     * StringProcess with the page function name insertActionLog, and is loaded into the WebView
     * inside a UI-thread task, since WebView methods must be called on that thread.
     */
    private Emitter.Listener onActionLogStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Hides the loading view that actionLogSocketRun showed before subscribing.
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with an empty string turns any payload object into text; a
                    // null payload becomes "null".
                    String receiveText = ""+args[0];
                    Log.d(TAG, "     receiveText               " + receiveText);
                    String insertActionLogUrl = StringProcess.getJavascriptFunctionString(receiveText,"insertActionLog");
                    Log.d("I/chromium", "     insertActionLogUrl               " + insertActionLogUrl);
                    mainWebView.loadUrl(insertActionLogUrl);
                }
            });
        }
    };

    public RealtimeTrendController(Activity controlActivity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface,
                                  String pageName, Project controlProject, User controlUser, Server controlServer) {
        super(controlActivity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);
    }

    /**
     * Relies on executeCtrl having already run createObj, since socketIO is null until then.
     */
    @Override
    public void releaseResource() {
        socketIO.disconnect();
    }

    /**
     * Both steps are posted to the UI thread because updateWebView touches the WebView, so the
     * socket and HTTP client are created only after that task runs, not before executeCtrl
     * returns.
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
        // Resetting before the new socket authenticates means a true value left from an earlier
        // socket cannot let a subscribe go out before this socket is accepted.
        auth = false;
        socketInit();
        // The client carries the current server token, and saveControllerInfo later reads the
        // token back from this client.
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String header, Object[] parameters) {
        Log.d(TAG, "GET_ALARM_BY_PAGE_COMMAND");
        // Headers not listed here are ignored.
        switch (header) {
            case "getNodeList":
                Log.d(TAG, "GET_ACTION    executeCmd");
                getNodeList();
                break;
            case "getActionLogAndCount":
                Log.d(TAG, "GET_ACTION    executeCmd   getActionLogAndCount");
                // Expects parameters in the order start, count, node name; fewer than three
                // elements throws ArrayIndexOutOfBoundsException.
                actionLogSocketRun(controlProject.getProjectName(), parameters[0].toString(), parameters[1].toString(), parameters[2].toString());
                break;
            case "getLanguage":
                insertLanguage();
                break;
        }
    }

    private void socketInit() {
        // One socket on this namespace receives both the authenticated and the stream events.
        socketIO = factory.createSocketIO("/actionlog");
        socket = socketIO.getSocket();
        // Listeners are registered before the authentication emit, so a quick authenticated reply
        // cannot arrive with no handler attached.
        socket.on("authenticated",onAuthenticated);
        socket.on("stream",onActionLogStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    private void updateWebView() {
        // JavaScript and DOM storage are enabled before the page loads, and
        // controlJavaScriptInterface is exposed to the page's scripts under the name
        // appJsInterface.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/actionLog.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void getNodeList() {
        // Passes this controller as the callback target, and the reply comes back in
        // getNodeListResponse.
        httpClient.getNodeList(controlProject.getProjectName(), this);
    }

    // Waits up to SOCKET_AUTH_WAIT_SECONDS for the socket authentication, then subscribes to the
    // action log stream
    private void actionLogSocketRun(String projectName, String start, String count, String nodeName) {
        try {
            waitForSocketAuth();
            // If authentication has not arrived by then, the request is dropped and the page gets
            // no feedback.
            if(auth) {
                controlModel.showLoadingView();
                // The subscribe message combines project, start, count and node name, and
                // StringProcess decides its format.
                socketMsg = StringProcess.getActionLogSocketMsg(projectName, start, count, nodeName);
                socket.emit("subscribe", socketMsg);
            }
        }
        catch (Exception e) {
            // Any exception from waiting or emitting is only logged.
            Log.d(TAG, "socket emmit on  error");
        }
    }

    /**
     * Ignores replies that getHttpResult rejects. On success it extracts the nodeLists property,
     * wraps it for the page function insertNodeList, and loads it on the UI thread.
     */
    public void getNodeListResponse(final String receiveMessage) {
        Log.d(TAG, "getNodeListResponse receiveMessage  " + receiveMessage);
        if(controlModel.getHttpResult(receiveMessage)) {
            Log.d(TAG, "getNodeListResponse ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject nodeListsJsonObj = controlModel.getJsonObject(receiveMessage);
                    String nodeListsArrayString = controlModel.getJSONPropertyString("nodeLists",nodeListsJsonObj);
                    String insertNodeListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(nodeListsArrayString,"nodeLists","insertNodeList");
                    mainWebView.loadUrl(insertNodeListUrl);
                }
            });
        }
    }

    /**
     * Copies the token held by the HTTP client into attribute 3 of the user and writes the user to
     * the database. Any failure is caught and logged, including a client that createObj has not
     * yet made.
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
