/*
 * Runs the data log page: it loads the bundled dataLog.html into the WebView, answers commands the
 * page sends through the JavaScript interface, and pushes results back by loading javascript:
 * strings built by StringProcess. executeCtrl must run first, because createObj opens the
 * socket.io connection on the datalogger namespace, sends the server token for authentication and
 * builds the HttpClient that later commands use. Query settings such as start date and time, unit,
 * interval and record count come from the DataLogSettingModel instance obtained through
 * getInstance. HTTP replies arrive in the *Response callbacks and socket data in the stream
 * listener, and both move to the UI thread before touching the WebView.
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
import com.talbenia.advantech.webaccessmobile.tool.SocketIO;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLogController extends Controller {
    private final static String TAG = "DataLogController";
    private static final boolean DEBUG = false;
    /**
     * Obtained through getInstance, so whatever was set on this instance elsewhere, including the
     * reset done by DataLogListController, is what this controller queries with.
     */
    DataLogSettingModel model = DataLogSettingModel.getInstance();
    private HttpClient httpClient;
    private SocketIO socketIO;
    private Socket socket;
    /**
     * Holds the last subscribe message emitted on the socket.
     */
    String socketMsg;

    public DataLogController(Activity activity, WebView mainWebView, JavaScriptInterface javaScriptInterface, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, javaScriptInterface, pageName, project, user, server);
    }

    @Override
    public void executeCtrl() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                updateWebView();
            }
        });
    }

    @Override
    public void releaseResource() {
        // Only the socket is torn down here; socketIO stays null if createObj never ran, hence the
        // check.
        if (socketIO != null)
            socketIO.disconnect();
    }

    @Override
    public void executeCmd(String cmd, Object[] values) {
        switch (cmd) {
            case "getLanguage":
                insertLanguage();
                break;
            case "getDataLog":
                JSONArray jsonArray = new JSONArray();
                try {
                    // values must hold a non-null first element whose text is a JSON array of
                    // entries that each have a Name. Each entry is rebuilt as a Name plus DataType
                    // object, with the model's single data type used for every tag. A malformed
                    // array or a missing Name throws JSONException, which is logged, and no
                    // subscription is sent.
                    JSONArray tagLists = new JSONArray(values[0].toString());
                    for (int i = 0; i < tagLists.length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Name", tagLists.getJSONObject(i).getString("Name"));
                        jsonObject.put("DataType", model.getDataType());
                        jsonArray.put(jsonObject);
                    }
                    int records;
                    // Any record count of zero or below falls back to 120, so an unset -1 and a 0
                    // both request 120 records.
                    if (model.getRecords() > 0)
                        records = model.getRecords();
                    else
                        records = 120;

                    String params = getDataLogParams(model.getStartDate() + " " + model.getStartTime(),
                            getIntervalType(model.getUnit()),
                            model.getInterval(),
                            String.valueOf(records),
                            jsonArray.toString());
                    // The start time is the model's date and time joined by one space, and the
                    // unit index is turned into a letter by getIntervalType before the
                    // subscription goes out over the socket.
                    dataLogSocketRun(controlProject.getProjectName(), model.getStartDate() + " " + model.getStartTime(),
                            getIntervalType(model.getUnit()),
                            model.getInterval(), String.valueOf(records), String.valueOf(model.getDataType()), jsonArray.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "GET_DATA_LOG_COMMAND " + e.getLocalizedMessage());
                }
                break;
            case "getRealTimeTagValues":
                break;

            case "getLocalStorageMemAll":
                insertLocalStorageMemAll();
                break;
            case "getIntervalText":
                // The interval and its unit letter are concatenated: interval 15 with unit index 1
                // gives 15M.
                getIntervalText(model.getInterval() + getIntervalType(model.getUnit()));
                break;
            case "getTagsData":
                // Tag data goes over HTTP rather than the socket, and this controller is passed
                // along so its response method can be called with the reply.
                String tags = values[0].toString();
                httpClient.getTagsData(controlProject.getProjectName(), tags, this);
                break;
            case "getHisTrendConfig":
                // A non-empty values array must hold both the node name and the trend group id as
                // Strings; an empty array sends no request.
                if (values.length > 0) {
                    String nodeName = (String) values[0];
                    String trendGroupId = (String) values[1];
                    httpClient.getHisTrendConfig(controlProject.getProjectName(), nodeName, trendGroupId, this);
                }
                break;
        }
    }

    @Override
    public void getNodeListResponse(String data) {
        // A reply that getHttpResult rejects is dropped silently, leaving the page without a node
        // list; on success the nodeLists property is handed to the page's insertNodeList.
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

    /**
     * Same flow as getNodeListResponse, but the trendConfig property goes to insertHisTrendConfig.
     */
    public void getHisTrendConfigResponse(String data) {
        if (controlModel.getHttpResult(data)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject retObj = controlModel.getJsonObject(data);
                    String trendConfigString = controlModel.getJSONPropertyString("trendConfig", retObj);
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(
                            trendConfigString, "trendConfig", "insertHisTrendConfig");
                    mainWebView.loadUrl(javascriptFunctionString);
                }
            });
        }
    }

    @Override
    public void getTagsDataResponse(String data) {
        // The tagsData property is passed to the page's insertTagsData under the name tagsData.
        if (controlModel.getHttpResult(data)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject retObj = controlModel.getJsonObject(data);
                    String discreteTagNameString = controlModel.getJSONPropertyString("tagsData", retObj);
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(
                            discreteTagNameString, "tagsData", "insertTagsData");
                    mainWebView.loadUrl(javascriptFunctionString);
                }
            });
        }
    }

    /**
     * Posts to the UI thread because every WebView call must happen there.
     */
    private void getIntervalText(final String data) {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String javascriptFunctionString = StringProcess.getJavascriptFunctionStringByString(
                        "IntervalText", data, "insertIntervalText");
                mainWebView.loadUrl(javascriptFunctionString);
            }
        });
    }

    public void createObj() {
        // auth is reset before socketInit so a true left from an earlier run cannot let
        // dataLogSocketRun emit before the new connection authenticates.
        auth = false;
        socketInit();
        // A negative record count is taken as no saved settings, and the model is seeded with a
        // window that ends now and starts six minutes earlier. Each yyyy-MM-dd HH:mm:ss stamp is
        // split at its space into date and time, so an end time of 10:06:00 gives a start of
        // 10:00:00.
        if (model.getRecords() < 0) {
            String startTime = getStartTime();
            String endTime = getEndTime();
            String[] start = startTime.split(" ");
            String[] end = endTime.split(" ");
            if (start.length > 1 && end.length > 1) {
                model.init(0, "3", start[0], start[1], end[0], end[1], 0);
            }
        }
        // Built after the socket, with the same server token.
        this.httpClient = factory.createHttpClient(controlUser.getServerToken());
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        // The page reaches this controller through the object registered under the name
        // appJsInterface.
        mainWebView.loadUrl("file:///android_asset/dataLog.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    private void socketInit() {
        socketIO = factory.createSocketIO("/datalogger");
        socket = socketIO.getSocket();
        // Listeners are registered before the authentication emit below, so the authenticated
        // reply and early errors are not missed; connect_timeout and error share one toast
        // handler.
        socket.on("authenticated", onAuthenticated);
        socket.on("stream", onDataLogStream);
        socket.on("connect_timeout", onErrorHandle);
        socket.on("error", onErrorHandle);
        socket.emit("authentication", controlUser.getServerToken());
    }

    /**
     * Runs on the socket's own thread and sets the auth flag that dataLogSocketRun checks.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            auth = true;
        }
    };

    private Emitter.Listener onErrorHandle = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Toasts must run on the UI thread, which this socket callback is not on.
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlModel.toastString("Socket connection fail");
                }
            });
        }
    };

    // =============================================================================
    // Socket
    // =============================================================================
    private Emitter.Listener onDataLogStream = new Emitter.Listener() {
        // Each stream message in args[0] is parsed as a JSON object, given an EndTime built from
        // the model's end date and time, and passed whole to insertDataLog; text that is not a
        // JSON object is logged and dropped.
        @Override
        public void call(final Object... args) {
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String response = "" + args[0];
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject.put("EndTime", model.getEndDate() + " " + model.getEndTime());
                        String javascriptFunctionString = StringProcess.getJavascriptFunctionString(
                                jsonObject.toString(), "insertDataLog");
                        mainWebView.loadUrl(javascriptFunctionString);
                    } catch (JSONException e) {
                        Log.e(TAG, "onDataLogStream " + e.getLocalizedMessage());
                    }
                }
            });
        }
    };

    private Emitter.Listener onActionLogStream = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            controlModel.stopLoadingView();
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionString(
                            "" + args[0], "insertRealTimeTagValues");
                    mainWebView.loadUrl(javascriptFunctionString);
                }
            });
        }
    };

    /**
     * Handles a data log delivered as an HTTP reply the same way as the stream listener: EndTime
     * is added and the object goes to insertDataLog.
     */
    public void getDataLogResponse(final String response) {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.put("EndTime", model.getEndDate() + " " + model.getEndTime());
                    String javascriptFunctionString = StringProcess.getJavascriptFunctionString(
                            jsonObject.toString(), "insertDataLog");
                    mainWebView.loadUrl(javascriptFunctionString);
                } catch (JSONException e) {
                    Log.e(TAG, "getDataLogResponse " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void dataLogSocketRun(String projectName, String startTime, String intervalType,
                                  String interval, String records, String dataType, String tags) {
        try {
            // auth is checked only after waitForSocketAuth returns; if it is still false, nothing
            // is emitted and no loading view is shown.
            waitForSocketAuth();
            if (auth) {
                // The loading view shown here is stopped by the stream listener when data arrives.
                controlModel.showLoadingView();
                socketMsg = StringProcess.getDataLogSocketMsg(projectName, startTime, intervalType, interval, records, dataType, tags);
                socket.emit("subscribe", socketMsg);

            }
        } catch (Exception e) {
            Log.e(TAG, "dataLogSocketRun " + e.getLocalizedMessage());
        }
    }

    private void realTrendsSocketRun(String key, String interval, String tagNames, String dataType) {
        try {
            waitForSocketAuth();
            if (auth) {
                controlModel.showLoadingView();
                int t = Integer.parseInt(interval);
                t = t * 1000;
                socketMsg = StringProcess.getRealTrendsSocketMsg(key, String.valueOf(t), tagNames, dataType);
                socket.emit("subscribe", socketMsg);

            }
        } catch (Exception e) {
            Log.e(TAG, "realTrendsSocketRun " + e.getLocalizedMessage());
        }
    }

    @Override
    public void saveControllerInfo() {
        try {
            // The HttpClient's current token is stored as the user's attribute 3 and written to
            // the user database; if createObj never ran, httpClient is null and the resulting
            // exception is only logged.
            controlUser.setAttribute(3, httpClient.getServerToken());
            controlModel.updateUserDB(controlUser);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    private String getStartTime() {
        // 360000 ms is six minutes, so this formats the moment six minutes before now in the
        // device's default locale and time zone.
        long longTime = Math.abs(360000 - System.currentTimeMillis());
        Date date = new Date(longTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(date);
    }

    private String getEndTime() {
        long longTime = System.currentTimeMillis();
        Date date = new Date(longTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return df.format(date);
    }

    private String getDataLogParams(String startTime, String intervalType, String interval, String records, String tags) {
        return "{\"StartTime\": \"" + startTime + "\"," +
                "\"IntervalType\": \"" + intervalType + "\"," +
                "\"Interval\": \"" + interval + "\"," +
                "\"Records\": \"" + records + "\"," +
                "\"Tags\": " + tags + "}";
    }

    /**
     * Maps the unit index to a letter: 0 to S, 1 to M, 2 to H, 3 to D; any other index, such as -1
     * or 4, falls back to S.
     */
    private String getIntervalType(int index) {
        switch (index) {
            case 0:
                return "S";
            case 1:
                return "M";
            case 2:
                return "H";
            case 3:
                return "D";
            default:
                return "S";
        }
    }
}
