/*
 * Drives the alarm summary page. executeCtrl, on the UI thread, opens a socket.io connection to
 * the "/alarmSummary" namespace, creates an HTTP client with the user's server token, and loads
 * alarmSummary.html with the JavaScript bridge. The page then calls back through executeCmd. A
 * page request subscribes on the socket once the authenticated event has set the shared auth flag,
 * while acknowledge actions go through the HTTP client, whose response methods report status back
 * to the page. Each "stream" event is injected through the page's insertAlarmSummary function, and
 * its totalCount is stored in preferences and shown as the launcher badge.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.talbenia.advantech.webaccessmobile.MyWebAccess;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class AlarmSummaryLogController extends Controller {
    private static final String TAG = "AlarmSummaryLog";
    private static final boolean DEBUG = false;
    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;
    /**
     * Holds the last subscribe message built; it is overwritten on each page request.
     */
    String socketMsg;

    public AlarmSummaryLogController(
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

        // Called through the model at construction, before executeCtrl has created the socket or
        // HTTP client.
        controlModel.cancelNotifyAlarmSummary();
    }

    @Override
    public void releaseResource() {
        // socketIO is assigned only in socketInit, so this needs executeCtrl's UI runnable to have
        // run first.
        socketIO.disconnect();
    }

    @Override
    public void executeCtrl() {
        if(DEBUG) Log.d(TAG, "executeCtrl");

        // WebView calls must run on the UI thread. createObj runs first so the socket and HTTP
        // client exist before the loaded page can send any command through appJsInterface.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }

    @Override
    public void executeCmd(String action, Object[] args) {
        // Actions not listed here are ignored without any reply to the page.
        switch (action) {
            case "getAlarmSummaryByPage":
            {
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_ALARM_SUMMARY_BY_PAGE");

                // args[0..3] are start, count, filters and sort, in that order; each must be
                // non-null or toString throws here, outside any try.
                alarmSummaryLogSocketRun(
                        controlProject.getProjectName(),
                        args[0].toString(),
                        args[1].toString(),
                        args[2].toString(),
                        args[3].toString());
                break;
            }
            case "alarmAck":
            {
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_ALARM_ACK");
                // args[0] is the raw id list from the page, turned into the tag string the server
                // expects.
                alarmAck(args[0].toString());
                break;
            }
            case "alarmAckAll":
            {
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_ACK_ALL");
                alarmAckAllList();
                break;
            }
            case "getLanguage":
            {
                if(DEBUG) Log.d(TAG, "executeCmd ACTION_GET_LANGUAGE ");

                insertLanguage();
                break;
            }
        }
    }

    /**
     * init
     */
    public void createObj()
    {
        if(DEBUG) Log.d(TAG, "createObj");

        // Reset before a new socket is made, so an acknowledgement from an earlier connection
        // cannot let a subscribe go out before this one authenticates.
        auth = false;
        socketInit();
        // saveControllerInfo later reads the server token back from this client.
        httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    /**
     *  Controller ACTION
     */

    private void updateWebView()
    {
        if(DEBUG) Log.d(TAG, "updateWebView");

        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/alarmSummary.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }
    /**
     * Web socket setting
     */
    private void socketInit()
    {
        if(DEBUG) Log.d(TAG, "socketInit");

        socketIO = factory.createSocketIO("/alarmSummary");
        socket = socketIO.getSocket();
        // Listeners are registered before the authentication emit so an early reply is not missed.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onAlarmSummaryLogStream);
        socket.emit("authentication",controlUser.getServerToken());
    }
    private void socketRun()
    {
        if(DEBUG) Log.d(TAG, "socketRun");

        socketMsg = "{\"projectName1\":\"Cloudway\"," +
                "\"Widget\":\"alarmSummaryAndCount\"," +
                "\"Widgetlid\":\"W_ACL_ALARM_SUMMARY_1___1475206663271_76315_____fff_1475206659278_15895\"," +
                "\"widPushinterval\":0," +
                "\"count\":20," +
                "\"start\":0}";
        try
        {
            Toast.makeText(controlActivity,"socketMsgEmit "+socketMsg,Toast.LENGTH_SHORT).show();
            socket.on("authenticated", onAuthenticated);

            socket.emit("authentication",controlUser.getServerToken());
        }
        catch(Exception e)
        {
            Log.d("debug", "socket emmit on  error");
        }
    }
    private void alarmSummaryLogSocketRun(String projectName,String start,String count,String filters,String sort)
    {
        if(DEBUG) Log.d(TAG, "alarmSummaryLogSocketRun "+filters+" "+sort);

        try
        {
            waitForSocketAuth();
            // If the acknowledgement has not arrived after waiting, the request is dropped: no
            // loading view and no subscribe.
            if(auth)
            {
                //set process dialog
                controlModel.showLoadingView();

                // Replies to this subscription arrive as "stream" events handled by
                // onAlarmSummaryLogStream, which also hides the loading view shown above.
                socketMsg = StringProcess.getAlarmSummaryLogSocketMsg(projectName,start,count,filters,sort);
                socket.emit("subscribe",socketMsg);
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "socket emmit on  error");
        }
    }
    /**
     * Runs on the socket's event thread and sets the flag read by alarmSummaryLogSocketRun.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(DEBUG) Log.d(TAG, "onAuthenticated");
            auth = true;
        }
    };
    private Emitter.Listener onAlarmSummaryLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if(DEBUG) Log.d(TAG, "onAlarmSummaryLogStream");

            // The event arrives off the UI thread, so the loading view and WebView work are posted
            // to it.
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlModel.stopLoadingView();
                    // Concatenating with "" turns the payload into a string, giving "null" if it
                    // is null.
                    String receivAlarmSummaryLog = args[0] + "";

                    if(DEBUG) Log.d(TAG, "onAlarmSummaryLogStream receivAlarmSummaryLog "+receivAlarmSummaryLog);

                    // The raw payload is wrapped by StringProcess into a call to the page's
                    // insertAlarmSummary and run through loadUrl.
                    String createAlarmSummaryLogTableUrl = StringProcess.getJavascriptFunctionString(receivAlarmSummaryLog,"insertAlarmSummary");
                    mainWebView.loadUrl(createAlarmSummaryLogTableUrl);
                    if(DEBUG) Log.d(TAG, "createAlarmSummaryLogTableUrl "+createAlarmSummaryLogTableUrl);
                    if(DEBUG) Log.d(TAG, "isBadgeCounterSupported "+ ShortcutBadger.isBadgeCounterSupported(MyWebAccess.getInstance()));

                    //set app icon num
                    try {
                        JSONObject responseJsonObject = new JSONObject(receivAlarmSummaryLog);
                        // getInt throws if totalCount is missing or not numeric; the catch below
                        // then skips both the preference and the badge, though the table was
                        // already updated. For a payload with "totalCount":5, 5 is stored under
                        // "numberalarm" and shown on the icon.
                        int totalCount = responseJsonObject.getInt("totalCount");
                        MyWebAccess.prefs.edit().putInt("numberalarm", totalCount).apply();
                        // A negative count is still stored in preferences but never applied to the
                        // badge.
                        if (ShortcutBadger.isBadgeCounterSupported(MyWebAccess.getInstance()) && totalCount >= 0) {
                            if(DEBUG) Log.d(TAG, "applyCount " + totalCount);

                            ShortcutBadger.applyCount(MyWebAccess.getInstance(), totalCount);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });
        }
    };

    /**
     * Http Client
     **/
    private void alarmAck(String idList)
    {
        if(DEBUG) Log.d(TAG, "alarmAck");

        String alarmAckTagList = StringProcess.getAlarmAckTagString(idList);

        // An id list that yields an empty tag string sends no request and gets no reply to the
        // page.
        if(!alarmAckTagList.equals(""))
        {
            // This controller is the callback; the server reply arrives in alarmAckResponse.
            httpClient.alarmAck(controlProject.getProjectName(),alarmAckTagList,this);
        }
    }
    @Override
    public void alarmAckResponse(String receiveMessage)
    {
        // Only a successful result reaches the page; on failure the page is not told anything.
        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls the page's alarmAckStatus with status set to "true".
                    String alarmAckStatusString = StringProcess.getJavascriptFunctionStringByString("status","true","alarmAckStatus");
                    mainWebView.loadUrl(alarmAckStatusString);
                }
            });
        }
    }
    private void alarmAckAllList()
    {
        if(DEBUG) Log.d(TAG, "alarmAckAllList");

        httpClient.alarmAckAllList(controlProject.getProjectName(),this);
    }
    /**
     * HTTP callback for alarmAckAllList; reports success to the page's alarmAckAllStatus in the
     * same way as alarmAckResponse.
     */
    public void alarmAckAllListResponse(String receiveMessage)
    {
        if(DEBUG) Log.d(TAG, "alarmAckAllListResponse");

        if(controlModel.getHttpResult(receiveMessage))
        {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String alarmAckAllStatusString = StringProcess.getJavascriptFunctionStringByString("status","true","alarmAckAllStatus");
                    mainWebView.loadUrl(alarmAckAllStatusString);
                }
            });
        }
    }

    /*
     * Saves the current server token to the user record in the database.
     */
    @Override
    public void saveControllerInfo() {
        if(DEBUG) Log.d(TAG, "saveControllerInfo");

        try {
            // httpClient is null until createObj runs; the resulting exception is caught below and
            // the DB update is skipped.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
