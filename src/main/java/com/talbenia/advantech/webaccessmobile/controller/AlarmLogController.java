/*
 * Controller for the alarm-log page, built the same way as ActionLogController. executeCtrl opens
 * a Socket.IO connection on "/alarmlog" and an HTTP client with the user's server token, then
 * loads alarmLog.html into the WebView on the UI thread with the JavaScript interface bound as
 * "appJsInterface". The page drives it through executeCmd: getNodeList goes over HTTP and comes
 * back through getNodeListResponse into insertNodeList, while getAlarmLogAndCount subscribes on
 * the socket and every "stream" event is handed to the page's insertAlarmLog. Unknown commands
 * fall through the switch and do nothing.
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

public class AlarmLogController extends Controller {
    private SocketIO socketIO;
    private Socket socket ;

    private HttpClient httpClient;
    /**
     * Holds the latest subscribe message, rebuilt for each getAlarmLogAndCount request.
     */
    String socketMsg;

    private static final String TAG = "AlarmLogController";

    public AlarmLogController(Activity controlActivity,WebView mainWebView,JavaScriptInterface controlJavaScriptInterface,String pageName,Project controlProject,User controlUser,Server controlServer){
        super(controlActivity,mainWebView,controlJavaScriptInterface,pageName,controlProject,controlUser,controlServer);
    }

    @Override
    public void releaseResource() {
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl() {
        // Both steps run together on the UI thread, so the socket and HTTP client already exist
        // when the page loads and sends its first command.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }


    public  void createObj(){
        // Cleared before socketInit sends the token, because a reset afterwards could erase a fast
        // authenticated reply.
        auth = false;
        socketInit();
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String command,Object[] _args) {
        Log.d("debug","GET_ALARM_BY_PAGE_COMMAND");
        switch (command) {
            case "getNodeList" :
                Log.d("debug","GET_ALARM    executeCmd");
                getNodeList();
                break;
            case "getAlarmLogAndCount" :
                Log.d("debug","GET_ALARM    executeCmd   getAlarmLogAndCount");
                // _args must hold start, count and node name at indexes 0, 1 and 2; a short array
                // or a null entry throws here, outside the try in alarmLogSocketRun.
                alarmLogSocketRun(controlProject.getProjectName(), _args[0].toString(), _args[1].toString(), _args[2].toString());
                break;

            case "getLanguage" :
                insertLanguage();
                break;
        }
    }


    private void updateWebView(){
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/alarmLog.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private Emitter.Listener onAuthenticated= new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Written from the socket thread; alarmLogSocketRun checks it after waitForSocketAuth.
            auth = true;
        }
    };

    private Emitter.Listener onAlarmLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Stops the loading view that alarmLogSocketRun showed, before the page update is
            // posted to the UI thread.
            controlModel.stopLoadingView();

            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String receiveText = "" + args[0];
                    Log.d("debug", "     receiveText               " + receiveText);
                    String insertAlarmLogUrl = StringProcess.getJavascriptFunctionString(receiveText,"insertAlarmLog");
                    Log.d("I/chromium", "     insertAlarmLogUrl               " + insertAlarmLogUrl);
                    mainWebView.loadUrl(insertAlarmLogUrl);
                }
            });
        }
    };

    private void socketInit(){
        socketIO = factory.createSocketIO("/alarmlog");
        socket = socketIO.getSocket();
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onAlarmLogStream);
        // The token is sent only after both listeners are attached, so the authenticated reply is
        // not missed.
        socket.emit("authentication", controlUser.getServerToken());
    }

    private void alarmLogSocketRun(String projectName ,String  start , String count , String nodeName ){
        try {
            waitForSocketAuth();
            // Without authentication, no subscribe is sent and the loading view is never shown, so
            // the request is skipped without notice.
            if(auth) {
                controlModel.showLoadingView();
                socketMsg = StringProcess.getAlarmLogSocketMsg(projectName,start,count,nodeName);
                socket.emit("subscribe", socketMsg);
            }
        } catch (Exception e) {
            Log.d("debug", "socket emmit on  error");
        }

    }

    private void getNodeList(){
        httpClient.getNodeList(controlProject.getProjectName(), AlarmLogController.this);
    }


    @Override
    public void getNodeListResponse(final String receiveMessage){
        Log.d("debug", "getNodeListResponse receiveMessage  " + receiveMessage);
        // Only a response that passes getHttpResult reaches the page; its nodeLists property is
        // read and passed to insertNodeList.
        if (controlModel.getHttpResult(receiveMessage)){
            Log.d("debug", "getNodeListResponse ok");
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = controlModel.getJsonObject(receiveMessage);
                    String nodeLists =controlModel.getJSONPropertyString("nodeLists",jsonObject);
                    String javascriptString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(nodeLists,"nodeLists","insertNodeList");
                    mainWebView.loadUrl(javascriptString);
                }
            });
        }
    }

    @Override
    public void saveControllerInfo(){
        try {
            // Copies the HTTP client's current token into the user and saves it; a missing client
            // or a database error is only logged.
            controlUser.setAttribute(3, this.httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage()) ;
        }
    }

}
