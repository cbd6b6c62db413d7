/*
 * Sends each server call as a JSON POST to SERVER_URL + "/api/" + a path. Each public method names
 * its path and body keys, then hands the work to post. post adds a bearer token when one is set
 * and queues the call on an OkHttpClient that all instances share. The answer text goes to an
 * Answer, which is either a reference to the controller's matching xxxResponse method or a lambda
 * around an HttpHandler or a log. Network errors, empty bodies and unusable addresses all reach
 * that same Answer as FAILURE_MESSAGE, so a caller handles a single path.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.util.Log;

import com.talbenia.advantech.webaccessmobile.controller.AlarmSummaryLogController;
import com.talbenia.advantech.webaccessmobile.controller.ConfigController;
import com.talbenia.advantech.webaccessmobile.controller.Controller;
import com.talbenia.advantech.webaccessmobile.controller.DataLogController;
import com.talbenia.advantech.webaccessmobile.controller.DataLogListController;
import com.talbenia.advantech.webaccessmobile.controller.LoginController;
import com.talbenia.advantech.webaccessmobile.controller.MapController;
import com.talbenia.advantech.webaccessmobile.controller.MapListController;
import com.talbenia.advantech.webaccessmobile.controller.StationStatusController;
import com.talbenia.advantech.webaccessmobile.controller.TagsInfoListController;
import com.talbenia.advantech.webaccessmobile.controller.TrendController;
import com.talbenia.advantech.webaccessmobile.controller.TrendListController;
import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.define.HttpHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The server's HTTP calls, one method each. Every call is asynchronous and ends in the caller's
 * xxxResponse method, or in HttpHandler.completion, with the answer's body; a request that fails
 * answers FAILURE_MESSAGE.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final boolean DEBUG = false;
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Model.getHttpResult reads resStatus 1 as a failed answer, so a request that never reached
     * the server is handled like one the server refused.
     */
    private static final String FAILURE_MESSAGE = "{\"resStatus\":1}";
    /**
     * Static, so every HttpClient shares one connection pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Null or "" means requests go out without an Authorization header; the no-argument
     * constructor starts with "".
     */
    private String serverToken;

    /**
     * The only way post returns a result, so each public method turns its caller's callback into
     * this shape.
     */
    private interface Answer {
        void answer(String receiveMessage);
    }

    public HttpClient() {
        this("");
    }

    public HttpClient(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    /**
     * Only later calls to post see the new token; requests already built keep the header they were
     * given.
     */
    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    /**
     * Pairs of key and value.
     */
    private static JSONObject body(Object... keysAndValues) {
        // Arguments alternate key and value: body("projectName", p, "nodeName", n) gives an object
        // with those two keys.
        return StringProcess.getJsonByPairs(keysAndValues);
    }

    /**
     * The URL is rebuilt from Constants.SERVER_URL on every call, so a new sign-in address applies
     * to the next request.
     */
    private void post(final String path, JSONObject body, final Answer answer) {
        try {
            Request.Builder request = new Request.Builder()
                    .url(Constants.SERVER_URL + "/api/" + path)
                    .post(RequestBody.create(JSON_TYPE, body.toString()));
            // A token of "" is treated like no token, which lets the project list and login calls
            // go out before any token exists.
            if (serverToken != null && !serverToken.equals("")) {
                request.header("Authorization", "Bearer " + serverToken);
            }
            // enqueue returns at once. OkHttp runs the request and this callback on its own
            // threads, not the UI thread, so whoever receives the answer must switch to the UI
            // thread before touching views.
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Reached on connection errors, timeouts and cancelled calls.
                    Log.e(TAG, path + " " + e.getLocalizedMessage());
                    answer.answer(FAILURE_MESSAGE);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Called for every HTTP status, so the body of a 401 or 500 is passed on
                    // unchanged; only the content decides success.
                    String receiveMessage = response.body().string();
                    if (DEBUG) Log.d(TAG, path + " " + response.code() + " " + receiveMessage);
                    // An answer whose body is "" becomes FAILURE_MESSAGE. Any non-empty text is
                    // passed through, even if it is not JSON.
                    answer.answer(receiveMessage.equals("") ? FAILURE_MESSAGE : receiveMessage);
                }
            });
        } catch (IllegalArgumentException e) {
            // no usable server address
            Log.e(TAG, path + " " + e.getLocalizedMessage());
            // Here the answer runs synchronously on the caller's thread, before post returns. For
            // example, with SERVER_URL "" the URL is "/api/login", which has no scheme, so
            // Request.Builder.url rejects it.
            answer.answer(FAILURE_MESSAGE);
        }
    }

    // ======================== //
    // Login
    // ======================== //

    public void getWebAccessProjectList(LoginController controller) {
        // Sends an empty body; the project list needs no parameters.
        post("projectList", body(), controller::getProjectListByIPResponse);
    }

    public void inputAccount(final String projectName, final String username, final String password,
                             final String isRememberUsernamePassword, final LoginController controller) {
        // The lambda keeps the typed values so inputAccountResponse gets them back together with
        // the server's answer.
        post("login", body("projectName", projectName, "username", username, "password", password),
                receiveMessage -> controller.inputAccountResponse(projectName, username, password, isRememberUsernamePassword, receiveMessage));
    }

    public void subscribeNotify(String deviceId, String platform, String projectName, String username, String password,
                                String enable, String appType, String language, String firebaseToken,
                                String baiduChannelId, String pushMessageType, LoginController controller) {
        // The language goes under the key "lang"; every other key matches its parameter's name.
        post("subscribe", body("deviceId", deviceId, "platform", platform, "projectName", projectName,
                "username", username, "password", password, "enable", enable, "appType", appType, "lang", language,
                "firebaseToken", firebaseToken, "baiduChannelId", baiduChannelId, "pushMessageType", pushMessageType),
                controller::subscribeNotifyResponse);
    }

    public void subscribeNotifyOFF(String deviceId, String platform) {
        // The answer is only logged, so no caller learns whether unsubscribing worked.
        post("unsubscribe", body("deviceId", deviceId, "platform", platform),
                receiveMessage -> Log.d(TAG, "subscribeNotifyOFF " + receiveMessage));
    }

    public void getVersion(ConfigController controller) {
        post("version", body(), controller::getVersionResponse);
    }

    public void getVersion(final HttpHandler handler) {
        // The first argument tells a shared HttpHandler which call finished.
        post("version", body(), receiveMessage -> handler.completion("getVersion", receiveMessage));
    }

    // ======================== //
    // Project data
    // ======================== //

    public void getNodeList(String projectName, Controller controller) {
        // Typed as the base Controller because getNodeListResponse is declared there as a no-op; a
        // controller that does not override it silently drops the answer.
        post("nodeList", body("projectName", projectName), controller::getNodeListResponse);
    }

    public void alarmAck(String projectName, String tags, Controller controller) {
        // The tags text goes through StringProcess.getJsonValue before it is placed under "Tags",
        // unlike plain string fields.
        post("alarmAck", body("projectName", projectName, "Tags", StringProcess.getJsonValue(tags)), controller::alarmAckResponse);
    }

    public void alarmAckAllList(String projectName, AlarmSummaryLogController controller) {
        post("alarmAckAll", body("projectName", projectName), controller::alarmAckAllListResponse);
    }

    public void getTagListByPage(String projectName, String start, String count, String filter, TagsInfoListController controller) {
        // The paging values start and count are sent as the text the page gave, not as numbers.
        post("tagList", body("projectName", projectName, "start", start, "count", count, "filter", filter),
                controller::getTagListByPageResponse);
    }

    public void setTagValue(String projectName, String tags, final HttpHandler handler) {
        // The handler is given "setTagValues", the same name as the API path.
        post("setTagValues", body("projectName", projectName, "Tags", StringProcess.getJsonValue(tags)),
                receiveMessage -> handler.completion("setTagValues", receiveMessage));
    }

    public void getTagsData(String projectName, String tags, Controller controller) {
        post("tagsData", body("projectName", projectName, "Tags", StringProcess.getJsonValue(tags)), controller::getTagsDataResponse);
    }

    public void getRTrendGroupId(String projectName, String nodeName, TrendListController controller) {
        // Real-time trend groups of one node; the historical version below differs only in path
        // and receiver.
        post("rTrendGroups", body("projectName", projectName, "nodeName", nodeName), controller::getRTrendGroupIdResponse);
    }

    public void getRTrendConfig(String projectName, String nodeName, String trendGroupId, TrendController controller) {
        post("rTrendConfig", body("projectName", projectName, "nodeName", nodeName, "trendGroupId", trendGroupId),
                controller::getRTrendConfigResponse);
    }

    public void getHisTrendGroupId(String projectName, String nodeName, DataLogListController controller) {
        post("hisTrendGroups", body("projectName", projectName, "nodeName", nodeName), controller::getHisTrendGroupIdResponse);
    }

    public void getHisTrendConfig(String projectName, String nodeName, String trendGroupId, DataLogController controller) {
        post("hisTrendConfig", body("projectName", projectName, "nodeName", nodeName, "trendGroupId", trendGroupId),
                controller::getHisTrendConfigResponse);
    }

    public void getGoogleMapKey(String projectName, String nodeName, MapListController controller) {
        // The map key is asked per node, so each node can have its own key.
        post("mapKey", body("projectName", projectName, "nodeName", nodeName), controller::getGoogleMapKeyResponse);
    }

    public void getMapListByNode(String projectName, String nodeName, String mapType, MapListController controller) {
        post("mapList", body("projectName", projectName, "nodeName", nodeName, "mapType", mapType), controller::getMapListResponse);
    }

    public void getMapConfig(String projectName, String nodeName, String mapType, String mapName, MapController controller) {
        post("mapConfig", body("projectName", projectName, "nodeName", nodeName, "mapType", mapType, "mapName", mapName),
                controller::getMapConfigResponse);
    }

    // ======================== //
    // Station status
    // ======================== //

    public void getStationStatus(String projectName, String nodeName, String filters, StationStatusController controller) {
        post("stationStatus", body("projectName", projectName, "nodeName", nodeName, "filters", StringProcess.getJsonValue(filters)),
                controller::getStationStatusResponse);
    }

    /**
     * The server answers with the node's station status, which the page is shown again.
     */
    public void setComportStatus(String projectName, String nodeName, String port, String state, StationStatusController controller) {
        post("setComportStatus", body("projectName", projectName, "nodeName", nodeName, "port", port, "state", state),
                controller::getStationStatusResponse);
    }

    public void setDeviceStatus(String projectName, String nodeName, String port, String unit, String state, StationStatusController controller) {
        // Same as setComportStatus plus the device's unit, and answered by the same station status
        // method.
        post("setDeviceStatus", body("projectName", projectName, "nodeName", nodeName, "port", port, "unit", unit, "state", state),
                controller::getStationStatusResponse);
    }
}
