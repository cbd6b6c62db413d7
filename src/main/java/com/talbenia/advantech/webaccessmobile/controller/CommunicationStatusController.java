/*
 * Drives the page that loads actionLog.html. executeCtrl, on the UI thread, opens a socket.io
 * connection to the "/actionlog" namespace, creates an HTTP client with the user's token, and
 * loads the page with the JavaScript bridge. Page commands arrive through executeCmd. The node
 * list is fetched over HTTP and injected through insertNodeList in getNodeListResponse. Log
 * requests subscribe on the socket only after the authenticated event has set the shared auth
 * flag, and each "stream" event is injected through insertActionLog.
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

public class CommunicationStatusController extends Controller {
    private static final String TAG = "CStatusController";

    /**
     * Assigned in socketInit; releaseResource needs executeCtrl to have run first.
     */
    private SocketIO socketIO;
    private Socket socket;
    private HttpClient httpClient;
    String socketMsg;

    public CommunicationStatusController(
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
    }

    @Override
    public void releaseResource() {
        // Closes the "/actionlog" connection that socketInit opened.
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl() {

        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();   //new HTTP   socketIO SOCKET
                updateWebView();   // init CommunicationStatus
            }
        });
    }

    public void createObj() {
        // Cleared before the new socket exists, so only this connection's authenticated event can
        // enable subscribing.
        auth = false;
        socketInit();
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String action, Object[] args) {
        // Logged for every action, including ones the switch ignores.
        Log.d(TAG, "GET_ALARM_BY_PAGE_COMMAND");
        switch (action) {
            case "getLanguage": {
                insertLanguage();    //given CommunicationStatus web language and content(text)
                break;
            }
            case "getNodeList":{
                Log.d(TAG, "GET_ACTION    executeCmd");
                getNodeList();    //given CommunicationStatus nodelist and web content(text)
                break;
            }
            case "getActionLogAndCount": {
                Log.d(TAG, "GET_ACTION    executeCmd   getActionLogAndCount");
                // args[0..2] are start, count and nodeName; all three must be non-null.
                actionLogSocketRun(controlProject.getProjectName()
                        ,args[0].toString()
                        ,args[1].toString()
                        ,args[2].toString());
                break;
            }
        }
    }

    /*
     * init Communication Status web through web socket interface to receive states and web content(text)
     */
    private void socketInit()
    {
        socketIO = factory.createSocketIO("/actionlog");
        socket = socketIO.getSocket();
        // Handlers are attached before the authentication emit so the reply cannot arrive
        // unhandled.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onActionLogStream);
        socket.emit("authentication",controlUser.getServerToken());
    }



    /*
     * Init Communication Status web and webview content
     */
    private void updateWebView()
    {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/actionLog.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    /**
     * Http Client
     **/


    private void getNodeList()
    {
        // This controller is the callback; the reply comes back in getNodeListResponse.
        httpClient.getNodeList(controlProject.getProjectName(),this);

    }



    /**
     * Web socket setting
     */
    private void actionLogSocketRun(String projectName,String start,String count,String nodeName)
    {
        try
        {
            waitForSocketAuth();
            // When no acknowledgement has arrived, the request is silently dropped and no loading
            // view is shown.
            if(auth)
            {
                //set process dialog
                controlModel.showLoadingView();

                // Replies to this subscription arrive as "stream" events handled by
                // onActionLogStream.
                socketMsg = StringProcess.getActionLogSocketMsg(projectName,start,count,nodeName);
                socket.emit("subscribe",socketMsg);
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "socket emmit on  error");
        }
    }





    /**
     * Runs on the socket's event thread and sets the flag read by actionLogSocketRun.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };


    private Emitter.Listener onActionLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // stopLoadingView runs directly on the thread that delivers the event; only the
            // WebView work is posted to the UI thread.
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with "" makes the payload a string, "null" if it is null.
                    String receiveMobileActionLog = args[0] + "";
                    Log.d(TAG, "     receiveText               " + receiveMobileActionLog);
                    // The raw payload is wrapped into a call to the page's insertActionLog.
                    String javascriptFunction = StringProcess.getJavascriptFunctionString(receiveMobileActionLog, "insertActionLog");
                    Log.d("I/chromium", "     insertActionLogUrl               " + javascriptFunction);

                    mainWebView.loadUrl(javascriptFunction);
                }
            });
        }
    };

    @Override
    public void getNodeListResponse(final String  receiveMessage)
    {
        Log.d(TAG, "getNodeListResponse receiveMessage  "+receiveMessage);
        if(controlModel.getHttpResult(receiveMessage))    // on success insert the node list into the web page
        {
            Log.d(TAG, "getNodeListResponse ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parsed again on the UI thread from the same message that getHttpResult has
                    // just checked.
                    JSONObject receiveMessageJson = controlModel.getJsonObject(receiveMessage);  //get status receive msg
                    String nodeListString = controlModel.getJSONPropertyString("nodeLists",receiveMessageJson);   //get status receive msg
                    // The "nodeLists" value is passed under the key "nodeLists" to the page's
                    // insertNodeList.
                    String nodeListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(nodeListString,
                            "nodeLists", "insertNodeList");   // collocate web content(text)
                    mainWebView.loadUrl(nodeListUrl); //get web table client -> so use loadUrl
                }
            });
        }
    }





    /*
     * Saves the current server token to the user record in the database.
     */
    @Override
    public void saveControllerInfo() {
        try {
            // Attribute index 3 gets the token held by httpClient; if httpClient was never
            // created, the exception is logged and the DB is not updated.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);  //save user info attribute
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

}
