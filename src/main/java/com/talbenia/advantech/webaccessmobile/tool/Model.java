/*
 * Gathers what the pages need behind one object. A context constructor opens the SQLite store and
 * loads the single SystemInfo row, creating and inserting one if the store has none. Settings
 * methods change that row in memory through numbered columns and then write the whole row back.
 * Other methods cover UI helpers posted to the main thread, JSON parsing that returns null or ""
 * instead of throwing, connectivity, and starting and stopping one SystemData socket.
 * notifyAlarmSummary and the loading view size are static, so every Model instance sees the same
 * values.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talbenia.advantech.webaccessmobile.background.SystemData;
import com.talbenia.advantech.webaccessmobile.language.langController;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.SystemInfo;
import com.talbenia.advantech.webaccessmobile.role.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's facade: the SQLite store, language, login state, function list, trend setting,
 * loading view, toasts, JSON helpers, connectivity and the system data socket.
 */
public class Model {
    private static final String TAG = "Model";
    private static final boolean DEBUG = false;

    /**
     * Set when the app is opened from a pushed alarm; sign-in then goes to the alarm summary.
     */
    private static boolean notifyAlarmSummary = false;
    /**
     * Static, so a size set through one Model applies to loading views created later by any Model.
     */
    private static int loadingViewWidth = 150;
    private static int loadingViewHeight = 150;

    private Factory factory = Factory.getInstance();
    private Context context;
    private Activity activity;
    /**
     * Bound to the main looper, so the toast and loading view methods can be called from HTTP
     * callback threads.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private DBConnection db;
    private SystemInfo systemInfo;
    private SystemData systemData;
    private ProgressBar loadingView;

    /**
     * Language objects only; no store.
     */
    public Model() {
    }

    public Model(Activity activity) {
        this((Context) activity);
    }

    public Model(Application application) {
        this((Context) application);
    }

    public Model(Context context) {
        this.context = context;
        // Only an activity context enables exitApp and the loading view; a Model built from an
        // Application leaves activity null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        db = factory.createDBConnection(context);
        db.DBInit();
        List<SystemInfo> systemInfoList = db.getSystemInfoList();
        // Later reads use the first row only. A fresh SystemInfo is inserted on first run, so
        // every settings method below has a row to update.
        if (systemInfoList.isEmpty()) {
            systemInfo = factory.createSystemInfo();
            db.insertSystemInfo(systemInfo);
        } else {
            systemInfo = systemInfoList.get(0);
        }
    }

    public void closeDB() {
        db.closeDB();
    }

    /**
     * Writes the whole in-memory row, so several setAttribute calls cost one update when followed
     * by a single save.
     */
    private void saveSystemInfo() {
        db.updateSystemInfoByPK(systemInfo);
    }

    // ======================== //
    // Activity
    // ======================== //

    public void changeFragment(FragmentManager fragmentManager, int containerId, Fragment fragment) {
        // commit schedules the swap; the new fragment is not attached when this returns.
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
    }

    public void exitApp() {
        if (activity != null) {
            activity.finish();
        }
    }

    public void toastString(final String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setLoadingViewSize(int width, int height) {
        loadingViewWidth = width;
        loadingViewHeight = height;
    }

    public void showLoadingView() {
        // Without an activity there is no content view to host the spinner, so nothing is shown.
        if (activity == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is created and added to the activity's content view once per Model,
                // then only shown or hidden. A later setLoadingViewSize does not resize it.
                if (loadingView == null) {
                    loadingView = new ProgressBar(activity);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(loadingViewWidth, loadingViewHeight, Gravity.CENTER);
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(loadingView, params);
                }
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopLoadingView() {
        // Hides the spinner without removing it. Because both methods post to the same handler, a
        // stop posted after a show runs after that show.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An address typed without a scheme is taken as http.
     */
    public String getProperIp(String ip) {
        String trimmed = ip.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "http://" + trimmed;
    }

    // ======================== //
    // JSON
    // ======================== //

    /**
     * Null when the text is no JSON object.
     */
    public JSONObject getJsonObject(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            if (DEBUG) Log.d(TAG, "getJsonObject " + jsonString);
            return null;
        }
    }

    /**
     * The value under key as text (JSON text for an array or object); "" when missing.
     */
    public String getJSONPropertyString(String key, JSONObject jsonObject) {
        // A JSON null counts as missing. Other values become text, for example the number 5 gives
        // "5".
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.opt(key).toString();
    }

    public String getJSONPropertyString(String key, String jsonString) {
        return getJSONPropertyString(key, getJsonObject(jsonString));
    }

    /**
     * True for a server answer: a JSON object with no error and resStatus 0 or none.
     */
    public boolean getHttpResult(String receiveMessage) {
        JSONObject result = getJsonObject(receiveMessage);
        // For example, {} and {"resStatus":0} pass, while {"resStatus":1} (HttpClient's failure
        // text), any object with "error", and non-JSON text fail.
        return result != null && !result.has("error") && result.optInt("resStatus", 0) == 0;
    }

    public JSONObject getBadgetJson(int badgetNumber) {
        try {
            return new JSONObject().put("badgetNumber", badgetNumber);
        } catch (JSONException e) {
            return null;
        }
    }

    // ======================== //
    // Language
    // ======================== //

    public String getLang() {
        String language = systemInfo.getLanguage();
        // An unset or empty language falls back to "en".
        return language == null || language.equals("") ? "en" : language;
    }

    public void saveLang(String language) {
        // SystemInfo column 15 holds the language.
        systemInfo.setAttribute(15, language);
        saveSystemInfo();
    }

    public langController getLangObject(String language) {
        // Any code not listed, including "en", gets the English object.
        switch (language) {
            case "fr":
                return factory.createFr();
            case "ja":
                return factory.createJa();
            case "ko":
                return factory.createKo();
            case "zh_cn":
                return factory.createZh_cn();
            case "zh_tw":
                return factory.createZh_tw();
            default:
                return factory.createEn();
        }
    }

    // ======================== //
    // Login state
    // ======================== //

    public boolean isLogin() {
        return systemInfo.getIsLogin();
    }

    public void saveLoginAccount(String ip, String projectName, String username, String password, String serverToken) {
        // The login flag in column 2 becomes "true" only when a token came back. For example, a
        // token of "" stores "false" while still keeping the address and account.
        systemInfo.setAttribute(2, String.valueOf(!serverToken.equals("")));
        systemInfo.setAttribute(3, ip);
        systemInfo.setAttribute(4, projectName);
        systemInfo.setAttribute(5, username);
        systemInfo.setAttribute(6, password);
        systemInfo.setAttribute(7, serverToken);
        saveSystemInfo();
    }

    /**
     * Only the flag and the token are cleared, so the getLast methods still return the last
     * address, project, username and password.
     */
    public void setLogoutToDB() {
        systemInfo.setAttribute(2, "false");
        systemInfo.setAttribute(7, "");
        saveSystemInfo();
    }

    public String getLastIP() {
        return systemInfo.getLastIP();
    }

    public String getLastProjectName() {
        return systemInfo.getLastProjectName();
    }

    public String getLastUsername() {
        return systemInfo.getLastUsername();
    }

    public String getLastPassword() {
        return systemInfo.getLastPassword();
    }

    public String getLastServerToken() {
        return systemInfo.getLastServerToken();
    }

    /**
     * This flag is static and not stored, so one Model can set it and another can read it, but it
     * lasts only as long as the process.
     */
    public void setNotifyAlarmSummary() {
        notifyAlarmSummary = true;
    }

    public boolean isNotifyAlarmSummary() {
        return notifyAlarmSummary;
    }

    public void cancelNotifyAlarmSummary() {
        notifyAlarmSummary = false;
    }

    public void saveLoginUser(User user) {
        db.insertUser(user);
    }

    public void saveLoginProject(Project project) {
        db.insertProject(project);
    }

    public void saveLoginServer(Server server) {
        db.insertServer(server);
    }

    public void updateUserDB(User user) {
        db.updateUserByPK(user);
    }

    public void logServerDB() {
        for (Server server : db.getServerList()) {
            if (DEBUG) Log.d(TAG, "server " + server.getIP() + " " + server.getUUID());
        }
    }

    public String[] getProjectArray() {
        // Names come in the order the store returns its projects.
        List<Project> projectList = db.getProjectList();
        String[] projectNames = new String[projectList.size()];
        for (int i = 0; i < projectNames.length; i++) {
            projectNames[i] = projectList.get(i).getProjectName();
        }
        return projectNames;
    }

    public JSONArray getUserAccountHistoryArray() {
        JSONArray accountArray = new JSONArray();
        for (User user : db.getUserList()) {
            try {
                // Builds one object per stored user with four fields; the server token is left
                // out. A user whose object cannot be built is skipped.
                accountArray.put(new JSONObject()
                        .put("username", user.getUsername())
                        .put("password", user.getPassword())
                        .put("projectName", user.getProjectName())
                        .put("ip", user.getServerIP()));
            } catch (JSONException e) {
                if (DEBUG) Log.e(TAG, e.getLocalizedMessage());
            }
        }
        return accountArray;
    }

    // ======================== //
    // Push subscription
    // ======================== //

    public String getSystemInfoDeviceID() {
        return systemInfo.getDeviceID();
    }

    public String getFirebaseToken() {
        return systemInfo.getFirebaseToken();
    }

    public String getBaiduNotificationChannelId() {
        return systemInfo.getBaiduNotificationChannelId();
    }

    /**
     * Simplified Chinese users get their pushes, and maps, through the services that work in China.
     */
    public String getPushMessageType() {
        // The choice depends only on the app language; for example, "zh_tw" still gets "firebase".
        return getLang().equals("zh_cn") ? "baidu" : "firebase";
    }

    // ======================== //
    // Functions and settings
    // ======================== //

    private static final String[] FUNCTION_NAMES = {"actionLog", "alarmLog", "alarmSummary", "trend", "dashboard",
            "tagsInfo", "map", "nodeStatus", "dataLog", "stationStatus", "wisepaasDashboard"};
    // SystemInfo columns of the functions, in FUNCTION_NAMES order
    private static final int[] FUNCTION_COLUMNS = {8, 9, 10, 11, 12, 13, 14, 18, 19, 20, 21};

    /**
     * {"actionLog":true, ...}: whether each function is on the home page.
     */
    public JSONObject getFunctionListJson() {
        // getPageList starts with the login state, then the functions in FUNCTION_NAMES order
        List<Boolean> pageList = systemInfo.getPageList();
        // Index i + 1 skips the login state, so "actionLog" reads entry 1 and "wisepaasDashboard"
        // reads entry 11. The list must therefore hold at least 12 entries.
        JSONObject functionList = new JSONObject();
        try {
            for (int i = 0; i < FUNCTION_NAMES.length; i++) {
                functionList.put(FUNCTION_NAMES[i], pageList.get(i + 1));
            }
        } catch (JSONException e) {
            return null;
        }
        return functionList;
    }

    public void saveFunctionList(String... functions) {
        // Values are taken in FUNCTION_NAMES order. For example, saveFunctionList("true", "false")
        // sets columns 8 and 9 only; the other columns keep their values and extra arguments are
        // ignored.
        for (int i = 0; i < FUNCTION_COLUMNS.length && i < functions.length; i++) {
            systemInfo.setAttribute(FUNCTION_COLUMNS[i], functions[i]);
        }
        saveSystemInfo();
    }

    public boolean getTrendSetting() {
        return systemInfo.getTrendSetting();
    }

    public void saveTrendSetting(String trendSetting) {
        // Column 22 holds the trend setting.
        systemInfo.setAttribute(22, trendSetting);
        saveSystemInfo();
    }

    // ======================== //
    // System data
    // ======================== //

    public void systemDataOn(String projectName, String serverToken) {
        // Stops any running socket first, so each Model drives at most one SystemData at a time.
        // It is built with the activity, which is null for a Model made from an Application.
        if (systemData != null) {
            systemData.systemDataStop();
        }
        systemData = factory.createSystemData(activity);
        systemData.systemDataRun(projectName, serverToken);
    }

    public void systemDataOff() {
        // Safe to call repeatedly; after the first call systemData is null and nothing happens.
        if (systemData != null) {
            systemData.systemDataStop();
            systemData = null;
        }
    }
}
