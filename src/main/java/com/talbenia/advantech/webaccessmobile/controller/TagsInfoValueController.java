/*
 * Drives the single tag value page: executeCtrl opens a socket on the /data namespace,
 * authenticates it with the user's server token, creates an HTTP client and loads
 * tagsInfoValue.html. A getTagValue command subscribes to one tag once the shared auth flag is
 * set, and each stream event hands the Tags array to the page function insertTagValue. Alarm
 * acknowledgements and tag writes go over HTTP with this controller as handler; acknowledgement
 * replies return through alarmAckResponse and write replies through completion. WebView work is
 * posted to the UI thread.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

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

import org.json.JSONObject;

public class TagsInfoValueController extends Controller implements HttpHandler {
    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;

    /**
     * Holds the last subscribe message; each getTagValue command replaces it.
     */
    String socketMsg;
    /**
     * Sets the shared auth flag when the server acknowledges the authentication sent in
     * socketInit; singleValueSocketRun checks it before subscribing.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };

    /**
     * Parses each pushed payload as JSON and drops payloads that give no object. An empty Tags
     * value is sent as [], so insertTagValue still receives an array.
     */
    private Emitter.Listener onSingleValueStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs inside the UI task, so the loading view shown by singleValueSocketRun
                    // is hidden on the UI thread.
                    controlModel.stopLoadingView();
                    String receiveText = "" + args[0];
                    Log.d("debug", "single value  " + receiveText);
                    JSONObject jsonObject = controlModel.getJsonObject(receiveText);
                    if(jsonObject != null) {
                        String tagsReceiveText = controlModel.getJSONPropertyString("Tags",jsonObject);
                        String insertTagValueUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(tagsReceiveText.equals("") ? "[]":tagsReceiveText,"tagInfos","insertTagValue");
                        mainWebView.loadUrl(insertTagValueUrl);
                    }
                }
            });
        }
    };

    public TagsInfoValueController(Activity controlActivity, WebView mainWebView, JavaScriptInterface controlJavaScriptInterface,
                                   String pageName, Project controlProject, User controlUser, Server controlServer) {
        super(controlActivity, mainWebView, controlJavaScriptInterface, pageName, controlProject, controlUser, controlServer);

    }

    @Override
    public void releaseResource() {
        // Relies on executeCtrl having already run createObj; socketIO is null until then.
        socketIO.disconnect();
    }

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
        // Reset before the new socket authenticates so a true value left from an earlier socket
        // cannot let a subscribe go out early.
        auth = false;
        socketInit();
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    @Override
    public void executeCmd(String header, Object[] parameters) {
        Log.d("debug", "GET_ALARM_BY_PAGE_COMMAND " + header);
        // getTagValue, alarmAck and setTagValue each read one parameter through toString, so an
        // empty array throws ArrayIndexOutOfBoundsException; unlisted headers are ignored.
        switch (header) {
            case "getTagValue":
                Log.d("debug", "GET_TAGS    executeCmd   getTagValue");
                singleValueSocketRun(controlProject.getProjectName(), parameters[0].toString());
                break;
            case "alarmAck":
                Log.d("debug", "GET_TAGS    executeCmd   alarmAck");
                alarmAck(parameters[0].toString());
                break;
            case "setTagValue":
                Log.d("debug", "SET_TAGS    executeCmd   setTagValue");
                setTagValue(parameters[0].toString());
                break;
            case "getLanguage":
                insertLanguage();
                break;
            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
        }
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/tagsInfoValue.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void socketInit() {
        // One socket on this namespace carries both the authenticated and the stream events.
        socketIO = factory.createSocketIO("/data");
        socket = socketIO.getSocket();
        // Listeners are attached before the authentication emit so the authenticated reply cannot
        // arrive unhandled.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onSingleValueStream);
        socket.emit("authentication", controlUser.getServerToken());
    }

    private void setTagValue(String tagsList) {
        // The tag list string is sent as given; replies are handled in completion, which acts only
        // on the method name setTagValues.
        httpClient.setTagValue(controlProject.getProjectName(),tagsList,this);
    }

    private void alarmAck(String tagsList) {
        Log.d("debug", "tagvalue  alarmAck  tagsList  " + tagsList);
        // StringProcess reduces the page's list to the tags to acknowledge; an empty result sends
        // no request, so the page then gets no alarmAckStatus call.
        String alarmAckTagString = StringProcess.getAlarmAckTagString(tagsList);
        Log.d("debug", "tagvalue alarmAckTagString  " + alarmAckTagString);
        if(!alarmAckTagString.equals("")) {
            httpClient.alarmAck(controlProject.getProjectName(),alarmAckTagString,this);
        }
    }


    @Override
    public void alarmAckResponse(final String receiveMessage) {
        if(controlModel.getHttpResult(receiveMessage)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String alarmAckStatusUrl = StringProcess.getJavascriptFunctionStringByString("status","true","alarmAckStatus");
                    Log.d("debug","alarmAckListResponse alarmAckStatusUrl  " + alarmAckStatusUrl);
                    mainWebView.loadUrl(alarmAckStatusUrl);
                }
            });
        }
    }

    // Waits up to SOCKET_AUTH_WAIT_SECONDS for the socket authentication, then subscribes to the
    // tag value stream
    private void singleValueSocketRun(String projectName, String tagName) {
        try {
            waitForSocketAuth();
            // If authentication has not arrived by then, no subscribe is sent and the page gets no
            // feedback.
            if(auth) {
                controlModel.showLoadingView();
                // The message pairs project and tag name, and StringProcess decides its format;
                // any exception here is only logged.
                socketMsg = StringProcess.getSingleValueSocketMsg(projectName, tagName);
                socket.emit("subscribe", socketMsg);
            }
        }
        catch (Exception e) {
            Log.d("debug", "socket emmit on  error");
        }
    }

    /**
     * Only "setTagValues" is handled; the result is just logged.
     */
    @Override
    public void completion(String method, final String response) {
        switch (method) {
            case "setTagValues":
                controlActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("debug","setTagValue ok " + controlModel.getJsonObject(response));
                    }
                });
                break;
        }
    }
}
