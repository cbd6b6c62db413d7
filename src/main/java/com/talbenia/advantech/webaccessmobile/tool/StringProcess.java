/*
 * Turns values from the Java side into text for three consumers: javascript: URLs that call a
 * named page function with one JSON argument, JSON message strings for socket subscriptions that
 * carry a projectName, and server paths kept in Constants. Every javascript builder ends in
 * getJavascriptFunctionString, which wraps JSON text it is given without checking it, while keys
 * and plain values are escaped through JSONObject.quote. Socket messages are built from
 * alternating key and value arguments by getJsonByPairs, and getJsonValue decides whether text
 * from a page is embedded as JSON or as a string. All members are static, and the only state any
 * of them touches is Constants.DASHBOARD_VIEW_WEB_URL, which updateUrlPath writes.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.net.Uri;
import android.util.Log;

import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.role.SystemInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the javascript: calls that answer the pages, the socket subscribe messages and the
 * server paths.
 */
public class StringProcess {
    private static final String TAG = "StringProcess";
    /**
     * With DEBUG false every Log call below is skipped, so the JSON errors those catch blocks take
     * pass without any trace.
     */
    private static final boolean DEBUG = false;

    // ======================== //
    // javascript: calls
    // ======================== //

    /**
     * fn(argument), the argument being JSON text as it is.
     */
    public static String getJavascriptFunctionString(String jsonText, String functionName) {
        // Nothing is escaped here, so jsonText must already be a valid script expression; for
        // example, the name show and the text {"a":1} give javascript:show({"a":1}).
        return "javascript:" + functionName + "(" + jsonText + ")";
    }

    /**
     * fn({"key":"value"})
     */
    public static String getJavascriptFunctionStringByString(String key, String value, String functionName) {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so key a and value b"c give {"a":"b\"c"}.
        return getJavascriptFunctionString("{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}", functionName);
    }

    /**
     * fn({"key":json}), json being JSON text (an array, object or quoted string) put in as it is.
     */
    public static String getJavascriptFunctionStringBy1WayStringArrayString(String json, String key, String functionName) {
        // Only the key is quoted and json is spliced in raw, so a bare word passed as json would
        // give the page invalid script.
        return getJavascriptFunctionString("{" + JSONObject.quote(key) + ":" + json + "}", functionName);
    }

    /**
     * fn({"key":["a","b"]})
     */
    public static String getJavascriptFunctionStringBy1WayArray(String[] values, String key, String functionName) {
        // Each String goes in as a JSON string, so the array text quotes and escapes it; an empty
        // values array gives fn({"key":[]}).
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return getJavascriptFunctionStringBy1WayJsonArray(array, key, functionName);
    }

    public static String getJavascriptFunctionStringBy1WayJsonArray(JSONArray array, String key, String functionName) {
        // The array is serialized with toString and then spliced unquoted under the quoted key.
        return getJavascriptFunctionStringBy1WayStringArrayString(array.toString(), key, functionName);
    }

    public static String getJavascriptFunctionStringByJson(JSONObject json, String key, String functionName) {
        // Nests the whole object under the key, giving fn({"key":{...}}).
        return getJavascriptFunctionStringBy1WayStringArrayString(json.toString(), key, functionName);
    }

    public static String getJavascriptFunctionStringByJson(JSONObject json, String functionName) {
        // Passes the object itself as the argument, with no wrapping key.
        return getJavascriptFunctionString(json.toString(), functionName);
    }

    /**
     * fn({"arrayKey":array,"key":"value"})
     */
    public static String getJavascriptFunctionStringByArrayStringAndString(String arrayKey, String array, String key, String value, String functionName) {
        // array is spliced unquoted after arrayKey while value is quoted, and the two members
        // appear in the text in this fixed order.
        return getJavascriptFunctionString("{" + JSONObject.quote(arrayKey) + ":" + array + ","
                + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}", functionName);
    }

    /**
     * The argument JavaScriptInterface.changePage takes.
     */
    public static String getChangePageURL(String pageName) {
        // Returns bare JSON text with no javascript: prefix; for example, home gives
        // {"url":"home"}.
        return "{\"url\":" + JSONObject.quote(pageName) + "}";
    }

    // ======================== //
    // socket subscribe messages
    // ======================== //

    /**
     * A JSON object from pairs of key and value; also the body of HttpClient's requests.
     */
    static JSONObject getJsonByPairs(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read from index 0 in steps of two, and the test i + 1 < length drops a
            // trailing key that has no value, so ("a", 1, "b") gives {"a":1}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // JSONObject.put replaces an earlier value for a repeated key, so the last pair
                // with that key wins.
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            if (DEBUG) Log.e(TAG, e.getLocalizedMessage());
        }
        return json;
    }

    private static String getSocketMsg(String projectName, Object... keysAndValues) {
        try {
            // projectName is put after the pairs, so it overrides any pair that used the same key.
            return getJsonByPairs(keysAndValues).put("projectName", projectName).toString();
        } catch (JSONException e) {
            if (DEBUG) Log.e(TAG, e.getLocalizedMessage());
            // If put throws, the caller gets an empty string instead of JSON text.
            return "";
        }
    }

    /**
     * A value the page sent as JSON text goes into a message as JSON, any other text as a string.
     */
    static Object getJsonValue(String text) {
        // Text is tried first as an array, then as an object, then kept as plain text: "[1,2]"
        // becomes a JSONArray, "{\"a\":1}" becomes a JSONObject, and Tank stays a String.
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            try {
                return new JSONObject(text);
            } catch (JSONException e2) {
                // Text that parses as neither falls through as a String, so it is written quoted
                // in the message.
                return text;
            }
        }
    }

    /**
     * Action log and alarm log messages have the same shape: start, count and nodeName sent as
     * strings, plus projectName.
     */
    public static String getActionLogSocketMsg(String projectName, String start, String count, String nodeName) {
        return getSocketMsg(projectName, "start", start, "count", count, "nodeName", nodeName);
    }

    public static String getAlarmLogSocketMsg(String projectName, String start, String count, String nodeName) {
        return getSocketMsg(projectName, "start", start, "count", count, "nodeName", nodeName);
    }

    public static String getAlarmSummaryLogSocketMsg(String projectName, String start, String count, String filters, String sort) {
        // filters and sort pass through getJsonValue, so JSON text from the page arrives as nested
        // JSON rather than as an escaped string, while start and count stay strings.
        return getSocketMsg(projectName, "start", start, "count", count, "filters", getJsonValue(filters), "sort", getJsonValue(sort));
    }

    public static String getSingleValueSocketMsg(String projectName, String tags) {
        // tags is embedded as JSON when it parses; for example, ["A","B"] gives a message holding
        // "Tags":["A","B"] beside projectName.
        return getSocketMsg(projectName, "Tags", getJsonValue(tags));
    }

    public static String getNodeStatusSocketMsg(String projectName) {
        // With no pairs the message holds only projectName, for example {"projectName":"Plant"}.
        return getSocketMsg(projectName);
    }

    public static String getSystemDataSocketMsg(String projectName) {
        return getSocketMsg(projectName);
    }

    public static String getRealTrendsSocketMsg(String projectName, String interval, String records, String tags) {
        // Interval and Records are sent as strings; only Tags is parsed as JSON.
        return getSocketMsg(projectName, "Interval", interval, "Records", records, "Tags", getJsonValue(tags));
    }

    public static String getDataLogSocketMsg(String projectName, String startTime, String intervalType, String interval,
                                             String records, String dataType, String tags) {
        return getSocketMsg(projectName, "StartTime", startTime, "IntervalType", intervalType, "Interval", interval,
                "Records", records, "DataType", dataType, "Tags", getJsonValue(tags));
    }

    /**
     * The tags chosen on a page, a JSON array of names or of objects with "Name", as the JSON array
     * of names the server acknowledges; "" when none is chosen or the text is no array.
     */
    public static String getAlarmAckTagString(String tagsList) {
        JSONArray names = new JSONArray();
        try {
            // Text that is not a JSON array throws here and leaves names empty, so the method
            // returns "".
            JSONArray chosen = new JSONArray(tagsList);
            for (int i = 0; i < chosen.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and that element
                // is then read as a string; an object with no Name contributes "" through
                // optString.
                JSONObject tag = chosen.optJSONObject(i);
                // For example, [{"Name":"T1"},"T2"] gives ["T1","T2"]; if reading an element
                // throws, the names collected before it are still returned.
                names.put(tag != null ? tag.optString("Name") : chosen.getString(i));
            }
        } catch (JSONException e) {
            if (DEBUG) Log.e(TAG, "getAlarmAckTagString " + e.getLocalizedMessage());
        }
        return names.length() > 0 ? names.toString() : "";
    }

    // ======================== //
    // paths
    // ======================== //

    /**
     * Points the dashboard page at the current server and account.
     */
    public static void updateUrlPath(String projectName, String username, String password) {
        // Uri.Builder percent-encodes each query value, and null arguments become empty values so
        // every parameter is still present. The result is a shared static, so this must run again
        // whenever SERVER_URL or the account changes.
        Constants.DASHBOARD_VIEW_WEB_URL = Uri.parse(Constants.SERVER_URL + "/dashboard").buildUpon()
                .appendQueryParameter("projectName", projectName == null ? "" : projectName)
                .appendQueryParameter("username", username == null ? "" : username)
                .appendQueryParameter("password", password == null ? "" : password)
                .build().toString();
    }

    public static String getQuerySystemInfoWhereStringByPK(SystemInfo systemInfo) {
        // Builds an id equality clause from the string form of getId; for example, id 5 gives id =
        // 5.
        return "id = " + systemInfo.getId();
    }
}
