/*
 * Drives the history trend page: it loads actionLog.html, answers the page's commands, and streams
 * action-log records into the page over a Socket.IO connection. executeCtrl creates the socket and
 * HTTP client on the UI thread, socketInit registers listeners and sends the server token, and
 * onAuthenticated sets the shared auth flag. A getActionLogAndCount command emits a subscribe
 * message only once auth is set, and each stream event is handed to the page's insertActionLog.
 * Node lists go over HTTP instead and come back through getNodeListResponse.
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

//歷史趨勢

public class HistoryTrendController extends Controller {
    private static final String TAG = "HistoryTrendController";
    private HttpClient httpClient;
    /**
     * Holds the last subscribe payload sent; each getActionLogAndCount request overwrites it.
     */
    String socketMsg;
    private Socket socket;
    private SocketIO socketIO;

    //socketIo 監聽建立
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // actionLogSocketRun checks this flag after waiting, so a subscribe requested before
            // this listener has fired is skipped.
            auth = true;
        }
    };

    //socket.on actionLog的回應
    private Emitter.Listener onActionLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first event argument is used; concatenating it with an empty string
                    // turns any payload object into text, and a null payload becomes the text
                    // "null".
                    String receiveText = "" + args[0];
                    Log.d(TAG, "     receiveText               " + receiveText);
                    // The payload is wrapped as a call to the page's insertActionLog function, and
                    // loading it as a URL runs that call inside the page.
                    String insertActionLogUrl = StringProcess.getJavascriptFunctionString(receiveText, "insertActionLog");
                    Log.d("I/chromium", "     insertActionLogUrl               " + insertActionLogUrl);
                    mainWebView.loadUrl(insertActionLogUrl);
                }
            });
        }
    };

    public HistoryTrendController(Activity activity, WebView mainWebView, JavaScriptInterface jsi, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, jsi, pageName, project, user, server);
    }

    @Override
    public void releaseResource() {
        // Precondition: executeCtrl must have run first, since socketIO is only created in
        // createObj.
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl() {
        // createObj runs before updateWebView inside one UI-thread task, so the socket and HTTP
        // client exist before the page can send any command.
        controlActivity.runOnUiThread(new Runnable() {
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }

    public void createObj() {
        // The flag is reset before the new socket is set up, so a value left from an earlier
        // connection cannot let a subscribe through before this socket authenticates.
        auth = false;
        socketInit();
        // The client is built with the user's current server token, which saveControllerInfo later
        // reads back into the user.
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(final String functionName, final Object[] arguments) {
        Log.d(TAG, "GET_ALARM_BY_PAGE_COMMAND");
        // Function names other than the three cases below are ignored.
        switch (functionName) {
            //歷史趨勢 節點清單
            case "getNodeList":
                Log.d(TAG, "GET_ACTION    executeCmd");
                getNodeList();
                break;

            //歷史趨勢 取得歷史趨勢資料
            case "getActionLogAndCount":
                Log.d(TAG, "GET_ACTION    executeCmd   getActionLogAndCount");
                // Page arguments are read by position as start, count and node name; they are
                // indexed here, outside the try in actionLogSocketRun, so fewer than three
                // arguments throw from this line.
                actionLogSocketRun(controlProject.getProjectName(), arguments[0].toString(), arguments[1].toString(), arguments[2].toString());
                break;

            case "getLanguage":
                insertLanguage();
                break;

        }
    }

    //socketIo連線並驗證
    private void socketInit() {
        socketIO = factory.createSocketIO("/actionlog");
        socket = socketIO.getSocket();
        // Both listeners are registered before the token is emitted, so the authenticated reply
        // cannot arrive before its handler exists.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onActionLogStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/actionLog.html");
        // Page scripts reach controlJavaScriptInterface under the name appJsInterface.
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void getNodeList() {
        // This controller is passed as the callback target; the reply arrives in
        // getNodeListResponse.
        httpClient.getNodeList(controlProject.getProjectName(), this);
    }

    //未驗證前每秒重試一次
    private void actionLogSocketRun(String projectName, String start, String count, String nodeName) {
        try {
            waitForSocketAuth();
            // If auth is still false after waitForSocketAuth returns, the request is dropped
            // without showing the loading view or any message.
            if (auth) {
                controlModel.showLoadingView();
                socketMsg = StringProcess.getActionLogSocketMsg(projectName, start, count, nodeName);
                socket.emit("subscribe", socketMsg);
            }
        } catch (Exception e) {
            Log.d(TAG, "socket emmit on  error");
        }
    }

    @Override
    public void getNodeListResponse(final String receiveMessage) {
        Log.d(TAG, "getNodeListResponse receiveMessage  " + receiveMessage);
        // A failed result is only logged on receipt; nothing is sent to the page.
        if (controlModel.getHttpResult(receiveMessage)) {
            Log.d(TAG, "getNodeListResponse ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jsonPostString = controlModel.getJsonObject(receiveMessage);
                    // Only the nodeLists property of the reply is passed to the page's
                    // insertNodeList function.
                    String resultString = controlModel.getJSONPropertyString("nodeLists", jsonPostString);
                    String insertNodeListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(resultString, "nodeLists", "insertNodeList");
                    mainWebView.loadUrl(insertNodeListUrl);
                }
            });
        }
    }

    @Override
    public void saveControllerInfo() {
        try {
            // Attribute 3 of the user holds the server token; the HTTP client's current token is
            // copied there before the user is persisted. Any exception, such as httpClient still
            // being null, is logged and the save is skipped.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        } catch (Exception exception) {
            Log.e(TAG, exception.getLocalizedMessage());
        }
    }

}
