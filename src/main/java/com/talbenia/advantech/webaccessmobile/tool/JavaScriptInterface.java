/*
 * Bridges the app's HTML pages to native page controllers: the WebView calls the
 * @JavascriptInterface methods, and most of them parse the page's JSON argument, copy named fields
 * into a positional Object array and forward it as a named command to whichever Controller is
 * current. Navigation through changePage and backPress swaps that controller via setController,
 * which releases the old one and gets a new one from the Factory. Every controller is given the
 * same Project, User and Server objects, so that state carries across page changes. An in-memory
 * JSON object gives pages a key-value store that outlives page loads. The station status
 * controller is created only after an asynchronous server version check.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.talbenia.advantech.webaccessmobile.R;
import com.talbenia.advantech.webaccessmobile.controller.Controller;
import com.talbenia.advantech.webaccessmobile.controller.HomeController;
import com.talbenia.advantech.webaccessmobile.customView.DataLogSettingController;
import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.define.HttpHandler;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one live Controller at a time. Most JavaScript entry points dereference it without
 * a check, so a page must be set through setController or changePage before the page calls them.
 */
public class JavaScriptInterface {
    private final static String TAG = "JavaScriptInterface";
    /**
     * Gates every Log call in this class; it is a compile-time constant, so setting it to false
     * lets the compiler drop the logging branches.
     */
    private final static boolean DEBUG = true;

    private Activity controlActivity;

    /**
     * The WebView every controller is built with; refreshWebview can replace it, and controllers
     * created after that receive the new instance.
     */
    private WebView controlWebView;
    /**
     * Current page controller; setController sets it to null before picking a replacement, and it
     * stays null after an unknown page type.
     */
    private Controller controller;
    private Model controlModel;
    private Project controlProject;
    private User controlUser;
    private Server controlServer;
    /**
     * Shared factory singleton; every controller, the domain objects and the HTTP client come from
     * it.
     */
    private Factory factory = Factory.getInstance();
    /**
     * Used only by getStatusVersion to ask the server for its version before the station status
     * page is built.
     */
    private HttpClient httpClient = factory.createHttpClient();
    /**
     * Key-value store that pages read and write through the get, set and remove local storage
     * methods; it lives only as long as this object, and a duplicate key overwrites the earlier
     * value.
     */
    private JSONObject localStorageMem;
    /**
     * Last page type passed to setController, recorded even when the type is unknown; it starts as
     * the login page.
     */
    private String currentPage = "login";
    private ScrollView mainWebViewScroll;
    /**
     * Passed to the factory from inside the anonymous HttpHandler in getStatusVersion, where a
     * bare this would refer to the handler instead of this interface.
     */
    private JavaScriptInterface self = this;

    /**
     * The scroll view may be null, in which case refreshWebview keeps the existing WebView.
     */
    public JavaScriptInterface(Activity activity , WebView webView, Model model,ScrollView scrollView) {
        controlActivity = activity;
        controlWebView = webView;
        controlModel = model;
        mainWebViewScroll = scrollView;
        createObj();
    }

    /**
     * Creates the Project, User and Server objects once per interface; setController hands the
     * same three to every controller, so login data set by one page is visible to the next.
     */
    private void createObj() {
        controlProject = factory.createProject();
        controlUser = factory.createUser();
        controlServer= factory.createServer();
        localStorageMem = new JSONObject();
    }

    public WebView getWebview() {
        return controlWebView;
    }

    /**
     * Swaps in a fresh WebView inside the scroll view and returns it. Removing the old view first
     * keeps the scroll view at a single child, which a ScrollView requires. Without a scroll view,
     * the current WebView is returned unchanged.
     */
    public WebView refreshWebview() {
        if(mainWebViewScroll != null)
        {
            mainWebViewScroll.removeView(controlWebView);
            controlWebView = new WebView(controlActivity);
            mainWebViewScroll.addView(controlWebView);
        }
        return controlWebView;
    }

    /**
     * Maps the current page to its parent page and navigates there through changePage, which
     * builds the request with StringProcess.getChangePageURL. For example, tagsInfoValue goes back
     * to tagsInfoList, then to tagsInfoGroup, then to homePage.
     */
    public void backPress() {
        if(DEBUG) Log.d(TAG, "getControllerName " + getControllerName());
        // With no controller, getControllerName returns an empty string, which falls to the
        // default branch, so back does nothing.
        switch (getControllerName()) {
            case "alarmLog":
            case "actionLog":
            case "trendList":
            case "config":
            case "singleValue":
            case "tagsInfoGroup":
            case "alarmSummary":
            case "dashboard":
                changePage(StringProcess.getChangePageURL("homePage"));
                break;
            case "tagsInfoList":
                changePage(StringProcess.getChangePageURL("tagsInfoGroup"));
                break;
            case "tagsInfoValue":
                changePage(StringProcess.getChangePageURL("tagsInfoList"));
                break;
            // Back on the login page leaves the app instead of navigating.
            case "login":
                controlModel.exitApp();
                break;
            case "nodeStatus":
                changePage(StringProcess.getChangePageURL("homePage"));
                break;
            case "mapList":
                changePage(StringProcess.getChangePageURL("homePage"));
                break;
            case "bmapPage":
            case "map":
                changePage(StringProcess.getChangePageURL("mapList"));
                break;
            case "trend":
                changePage(StringProcess.getChangePageURL("trendList"));
                break;
            case "dataLogList":
                changePage(StringProcess.getChangePageURL("homePage"));
                break;
            case "dataLog":
                changePage(StringProcess.getChangePageURL("dataLogList"));
                break;
            case "stationStatus":
                changePage(StringProcess.getChangePageURL("homePage"));
                break;
            // From the home page, a user who is not logged in is sent to login; a logged-in user
            // exits the app.
            case "homePage":
                if (!controlModel.isLogin()) {
                    changePage(StringProcess.getChangePageURL("login"));
                } else {
                    controlModel.exitApp();
                }
                break;
            default:
                if(DEBUG) Log.d(TAG, "backPress" + " default");
                break;
        }
    }
    /**
     * Returns the page name reported by the current controller, or an empty string when there is
     * none, so callers can switch on it without a null check.
     */
    public String getControllerName() {
        String controllerName = "";
        if (controller != null) {
            controllerName = controller.getControlPageName();
        }
        return controllerName;
    }

    public Model getControlModel() {
        return controlModel;
    }

    public String getCurrentPage() {
        return currentPage;
    }
    /**
     * Replaces the current controller with one for the given page type but does not run it;
     * callers such as changePage call executeCtrl afterwards. The old controller always gets
     * releaseResource before it is dropped.
     */
    public void setController(String type) {
        if(DEBUG) Log.d(TAG, "setController type " + type);
        currentPage = type;
        if (controller != null) {
            controller.releaseResource();
        }
        // the station status controller is replaced asynchronously after the version check
        if (!type.equals("stationStatus"))
            controller = null;
        // Each case asks the factory for a controller named after its page. The map and bmapPage
        // cases share createMapController and differ only in the name passed. Unknown types leave
        // controller null and show a toast.
        switch (type) {
            case "login":
                if(DEBUG) Log.d(TAG, "new LoginController");
                controller = factory.createLoginController(controlActivity,controlWebView,
                        self, "login", controlProject, controlUser,
                        controlServer);
                break;
            case "homePage":
                if(DEBUG) Log.d(TAG, "new HomeController");
                controller = factory.createHomeController(controlActivity,controlWebView,
                        self, "homePage", controlProject, controlUser,
                        controlServer);
                break;
            case "config":
                if(DEBUG) Log.d(TAG, "new ConfigController");
                controller = factory.createConfigController(controlActivity,controlWebView,
                        self, "config", controlProject, controlUser, controlServer);
                break;
            case "actionLog":
                if(DEBUG) Log.d(TAG, "new ActionLogController");
                controller = factory.createActionLogController(controlActivity,controlWebView,
                        self, "actionLog", controlProject, controlUser,
                        controlServer);
                break;
            case "alarmLog":
                if(DEBUG) Log.d(TAG, "new AlarmLogController");
                controller = factory.createAlarmLogController(controlActivity,controlWebView,
                        self, "alarmLog", controlProject, controlUser,
                        controlServer);
                break;
            case "alarmSummary":
                if(DEBUG) Log.d(TAG, "new AlarmSummaryLogController");
                controller = factory.createAlarmSummaryLogController(controlActivity,controlWebView,
                        self, "alarmSummary", controlProject, controlUser,
                        controlServer);
                break;
            case "tagsInfoGroup":
                if(DEBUG) Log.d(TAG, "new TagsInfoGroupController");
                controller = factory.createTagsInfoGroupController(controlActivity,controlWebView,
                        self, "tagsInfoGroup", controlProject, controlUser, controlServer);
                break;
            case "tagsInfoList":
                if(DEBUG) Log.d(TAG, "new TagsInfoListController");
                controller = factory.createTagsInfoListController(controlActivity,controlWebView,
                        self, "tagsInfoList", controlProject, controlUser, controlServer);
                break;
            case "tagsInfoValue":
                if(DEBUG) Log.d(TAG, "new TagsInfoValueController");
                controller = factory.createTagsInfoValueController(controlActivity,controlWebView,
                        self, "tagsInfoValue", controlProject, controlUser, controlServer);
                break;
            case "dashboard":
                if(DEBUG) Log.d(TAG, "new DashboardViewController");
                controller = factory.createDashboardViewController(controlActivity,controlWebView,
                        self, "dashboard", controlProject, controlUser, controlServer);
                break;
            case "communicationStatus":
                if(DEBUG) Log.d(TAG, "new createCommunicationStatusController");
                controller = factory.createCommunicationStatusController(controlActivity,controlWebView,
                        self, "communicationStatus", controlProject, controlUser, controlServer);
                break;
            case "historyTrend":
                if(DEBUG) Log.d(TAG, "new createHistoryTrendController");
                controller = factory.createHistoryTrendController(controlActivity,controlWebView,
                        self, "historyTrend", controlProject, controlUser, controlServer);
                break;
            case "realtimeTrend":
                if(DEBUG) Log.d(TAG, "new createRealtimeTrendController");
                controller = factory.createRealtimeTrendController(controlActivity,controlWebView,
                        self, "realtimeTrend", controlProject, controlUser, controlServer);
                break;
            case "trendList":
                if(DEBUG) Log.d(TAG, "new createTrendListController");
                controller = factory.createTrendListController(controlActivity,controlWebView,
                        self, "trendList", controlProject, controlUser, controlServer);
                break;
            case "trend":
                if(DEBUG) Log.d(TAG, "new createTrendController");
                controller = factory.createTrendController(controlActivity,controlWebView,
                        self, "trend", controlProject, controlUser, controlServer);
                break;
            case "nodeStatus":
                if(DEBUG) Log.d(TAG, "new NodeStatusController");
                controller = factory.createNodeStatusController(controlActivity,controlWebView,
                        self, "nodeStatus", controlProject, controlUser, controlServer);
                break;
            case "mapList":
                if(DEBUG) Log.d(TAG, "new MapListController");
                controller = factory.createMapListController(controlActivity,controlWebView,
                        self, "mapList", controlProject, controlUser, controlServer);
                break;
            case "map":
                if(DEBUG) Log.d(TAG, "new GMapController");
                controller = factory.createMapController(controlActivity,controlWebView,
                        self, "map", controlProject, controlUser,
                        controlServer);
                break;
            case "bmapPage":
                if(DEBUG) Log.d(TAG, "new BMapController");
                controller = factory.createMapController(controlActivity,controlWebView,
                        self, "bmapPage", controlProject, controlUser, controlServer);
                break;
            case "dataLogList":
                if(DEBUG) Log.d(TAG, "new DataLogListController");
                controller = factory.createDataLogListController(controlActivity,controlWebView,
                        self, "dataLogList", controlProject, controlUser, controlServer);
                break;
            case "dataLog":
                if(DEBUG) Log.d(TAG, "new DataLogController");
                controller = factory.createDataLogController(controlActivity,controlWebView,
                        self, "dataLog", controlProject, controlUser, controlServer);
                break;
            // This opens a separate Activity; the data log page under it gets a new controller,
            // which reads the settings the Activity stores.
            case "dataLogSetting":
                if(DEBUG) Log.d(TAG, "new DataLogSettingController");
                // Starting the Activity does not block, so the data log controller below is
                // created right away and sits under the settings screen.
                Intent it = new Intent(controlActivity,DataLogSettingController.class);
                controlActivity.startActivity(it);
                controller = factory.createDataLogController(controlActivity,controlWebView,
                        self, "dataLog", controlProject, controlUser, controlServer);
                break;
            // No controller is assigned here; getStatusVersion assigns and runs one later from its
            // HTTP callback if the server version is high enough.
            case "stationStatus":
                if(DEBUG) Log.d(TAG, "new StationStatusController");
                getStatusVersion();
                break;
            // Opens another installed app by package name, or its store listing if it is not
            // installed, then leaves a home page controller in place so the WebView stays on the
            // home page.
            case "wisepaasDashboard":
                if(DEBUG) Log.d(TAG, "new WP_DASHBOARD_HOME");
                // getLaunchIntentForPackage returns null when the package is not installed, which
                // selects the store branch below.
                Intent mAppIntent = controlActivity.getPackageManager().getLaunchIntentForPackage("com.advantech.srp.dashboard.android");
                if (mAppIntent != null) {
                    mAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    controlActivity.startActivity(mAppIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The market: scheme is resolved by the device's app store, if one is present.
                    intent.setData(Uri.parse("market://details?id=com.advantech.srp.dashboard.android"));
                    controlActivity.startActivity(intent);
                }
                // The page name given here is homePage, not the page type requested.
                controller = factory.createHomeController(controlActivity, controlWebView,
                        self, "homePage", controlProject, controlUser,
                        controlServer);
                break;
            default:
                if(DEBUG) Log.d(TAG, "The page not ready yet");
                controlModel.toastString("The page not ready yet");
                break;
        }
    }

    /**
     * Forwards a badge count only while the current controller is a HomeController; on other pages
     * the count is dropped. Any exception from the home controller is logged and swallowed.
     */
    public void setBadgetNumber(int count) {
        try {
            if (controller instanceof HomeController) {
                ((HomeController) controller).setBadgetNumber(count);
            }
        }catch (Exception e){
            if(DEBUG)  Log.e(TAG,e.getLocalizedMessage());

        }
    }

    /**
     * Applies the language stored in the model to the JVM default locale and to the Activity's
     * resources, so that later getString calls return text in that language. getStatusVersion
     * calls it just before building its dialog.
     */
    private void updateApplicationLanguage() {
        String language = controlModel.getLang();
        Locale locale;
        if(DEBUG)  Log.d(TAG,"locale: " + language);
        // Two region-specific codes map to the Chinese locale constants; any other code is used as
        // a bare language, so "en" becomes new Locale("en").
        switch(language) {
            case "zh_tw":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh_cn":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                locale = new Locale(language);
                break;
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        controlActivity.getResources().updateConfiguration(config,controlActivity.getResources().getDisplayMetrics());
    }

    /**
     * Compares dotted version strings part by part and returns -1, 0 or 1 as version1 is lower,
     * equal or higher. If a part is not a number, the exception is caught and the method returns
     * 9999, which callers treat as version1 being higher.
     */
    private static int versionCompare(final String version1, final String version2) {
        // Returned when parsing fails; it is positive, so getStatusVersion takes the
        // upgrade-prompt branch.
        final int unknownVersion = 9999;
        String currentStatusVersion = version2;
        // An empty server version is treated as "2.0.30"; compared against "2.0.36", 36 is greater
        // than 30, so the result is 1.
        if(version2.isEmpty())
            currentStatusVersion = "2.0.30";
        int result = unknownVersion;
        try {
            final String[] v1 = version1.split("\\.");
            final String[] v2 = currentStatusVersion.split("\\.");

            int i = 0;
            // Skips leading parts that match as text; "2.0.36" against "2.0.40" stops at index 2.
            while (i < v1.length && i < v2.length && v1[i].equals(v2[i])) {
                i++;
            }

            if (i < v1.length && i < v2.length) {
                // Compares the first differing part as integers, so "9" is lower than "10": for
                // "2.0.9" against "2.0.10", Integer 9 compared with 10 gives -1.
                final int diff = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
                result = Integer.signum(diff);
            } else {
                // All shared parts are equal, so the longer string counts as higher: "2.0.36"
                // against "2.0" gives signum(3 - 2) = 1.
                result = Integer.signum(v1.length - v2.length);
            }
        }catch (Exception e){
            if(DEBUG) Log.e(TAG,e.getLocalizedMessage());
        }

        return result;

    }
    /**
     * Asks the server for its version and, in the callback, either creates and runs the station
     * status controller or shows an upgrade dialog. Until the callback runs, controller still
     * refers to the previous, released controller.
     */
    private void getStatusVersion() {

        httpClient.getVersion(new HttpHandler() {
            @Override
            public void completion(String method, String response) {
                switch (method) {
                    case "getVersion":
                        // A response that is exactly this literal string is ignored, so neither a
                        // controller nor a dialog appears.
                        if (!response.equals("{\"resStatus\":1}")) {
                            String currentStatusVersion =  controlModel.getJSONPropertyString("version",response);
                            // The required version is the first argument, so a result of 0 or less
                            // means the server is at "2.0.36" or later; for example "2.0.40" gives
                            // -1 and the station page opens.
                            int  compareResult = versionCompare("2.0.36",currentStatusVersion);
                            if(DEBUG) Log.d(TAG, "currentStatusVersion " + currentStatusVersion + " " + compareResult);
                            if(compareResult <= 0)
                            {
                                // The new controller is created and run inside the callback,
                                // because changePage ran executeCtrl before this response arrived.
                                controller = factory.createStationStatusController(controlActivity,controlWebView,
                                        self, "stationStatus", controlProject, controlUser, controlServer);
                                controller.executeCtrl();
                            }else {
                                // Refreshes the resource locale first, so the upgrade_webaccess
                                // and prompt strings in the dialog match the app language.
                                updateApplicationLanguage();
                                // AlertDialog must be built and shown on the UI thread, while the
                                // HTTP callback may run on another thread.
                                controlActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder build = new AlertDialog.Builder(controlActivity);
                                        build.setMessage(controlActivity.getString(R.string.upgrade_webaccess) + " 2.0.36")
                                                .setTitle(R.string.prompt);
                                        build.setPositiveButton(R.string.ok, null);
                                        build.create().show();
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs the current controller; it needs a controller set by setController first.
     */
    public void executeCtrl() {
        controller.executeCtrl();
    }

    /**
     * Returns the live store itself, so changes the caller makes go straight into this interface's
     * state.
     */
    public JSONObject getLocalStorageMem() {
        return localStorageMem;
    }

    /**
     * A null key or value is skipped, which keeps JSONObject.put from throwing; an existing key is
     * overwritten.
     */
    public void setLocalStorageMem(String key, String value) {
        if (key != null && value != null) {
            try {
                localStorageMem.put(key, value);
            } catch (JSONException e) {
                if(DEBUG) Log.e(TAG, e.getLocalizedMessage());
            }

        }
        if(DEBUG) Log.d(TAG, "setLocalStorageMem " + localStorageMem);
    }

    /**
     * Replaces the whole store with the caller's object; later writes through this interface
     * change that same object.
     */
    public void setLocalStorageMem(JSONObject localStorage) {
        localStorageMem = localStorage;
    }

    /**
     * Removing a key that is not present leaves the store unchanged.
     */
    public void removeLocalStorageMemValue(String key) {
        localStorageMem.remove(key);
    }

    /**
     * Reads "ip" from the page JSON and requests the project list for it. An unparseable argument
     * or an empty ip sends nothing.
     */
    @JavascriptInterface
    public void getProjectListByIp(String JSONString){
        if(DEBUG) Log.d(TAG, "getProjectListByIp    ");
        if(DEBUG) Log.d(TAG, JSONString);
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null ){
            String url = controlModel.getJSONPropertyString("ip",jsonObject);
            Object[] arg = new Object[1];
            arg[0] = url;
            if(DEBUG) Log.d(TAG, " arg[0]    " + arg[0].toString());
            if(!arg[0].toString().equals(""))
                controller.executeCmd("getProjectListByIp", arg);
        }


    }
    @JavascriptInterface
    public void getProjectList(){
        if(DEBUG) Log.d(TAG, "  insertProjectListUrl  ");
        controller.executeCmd("getProjectList", null);
    }

    @JavascriptInterface
    public void getAccountHistoryList(){
        if(DEBUG) Log.d(TAG, "getAccountHistoryList  ");
        controller.executeCmd("getAccountHistoryList", null);
    }

    /**
     * Stores the server address and the URL path globally before checking the fields, so they
     * change even when the command itself is skipped. The command needs projectName, username and
     * remember to be non-empty; an empty password still goes through.
     */
    @JavascriptInterface
    public void inputAccount(final String JSONString){

        if(DEBUG) Log.d(TAG, "   inputAccount    ");
        Object arg[] = new Object[4];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null){
            // Constants.SERVER_URL is static, so every later request in the app uses this address
            // after a login attempt.
            Constants.SERVER_URL = controlModel.getProperIp(controlModel.getJSONPropertyString("ip",jsonObject));
            StringProcess.updateUrlPath(controlModel.getJSONPropertyString("projectName",jsonObject),controlModel.getJSONPropertyString("username",jsonObject),controlModel.getJSONPropertyString("password",jsonObject));
            arg[0] = controlModel.getJSONPropertyString("projectName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("username",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("password",jsonObject);
            arg[3] = controlModel.getJSONPropertyString("remember",jsonObject);
            // The arg positions (project, user, password, remember) form the contract with the
            // controller's inputAccount handler.
            if(!arg[0].toString().equals("") && (!arg[1].toString().equals("")) && !arg[3].toString().equals("")  )
                controller.executeCmd("inputAccount", arg);
        }

    }
    @JavascriptInterface
    public void getFunctionList(){
        if(DEBUG) Log.d(TAG,"   getFunctionList    " );
        controller.executeCmd("getFunctionList", null);
    }
    /**
     * Forwards paging (start, count), filters and sort, in that order. The command goes only when
     * start and count are non-empty; filters and sort may be empty.
     */
    @JavascriptInterface
    public void getAlarmSummaryByPage(final String JSONString){
        if(DEBUG) Log.d(TAG,"   getAlarmSummaryByPage  JSONString   "+JSONString);
        Object arg[] = new Object[4];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("start",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("count",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("filters",jsonObject);
            arg[3] = controlModel.getJSONPropertyString("sort",jsonObject);
            if(DEBUG) Log.d(TAG,"   getAlarmSummaryByPage  0  "+arg[0].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmSummaryByPage  1 "+arg[1].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmSummaryByPage  2  "+arg[2].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmSummaryByPage  3 "+arg[3].toString());
            if(!arg[0].toString().equals("") && !arg[1].toString().equals(""))
                controller.executeCmd("getAlarmSummaryByPage", arg);
        }
    }

    /**
     * Forwards the tagsList string to acknowledge; unlike alarmAckAll, it needs a parseable
     * argument.
     */
    @JavascriptInterface
    public void alarmAck(final String JSONString){
        if(DEBUG) Log.d(TAG,"   alarmAck  JSONString   "+JSONString);
        Object arg[] = new Object[1];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("tagsList",jsonObject);

            if(DEBUG) Log.d(TAG,"   alarmAck  0  "+arg[0].toString());
            controller.executeCmd("alarmAck", arg);
        }
    }
    @JavascriptInterface
    public void alarmAckAll(){
        if(DEBUG) Log.d(TAG,"   alarmAckAll  JSONString   ");
        controller.executeCmd("alarmAckAll", null);
    }
    /**
     * Forwards start, count and nodeName in that order; no field is required to be non-empty here.
     */
    @JavascriptInterface
    public void getAlarmLogAndCount(String JSONString){
        Object arg[] = new Object[3];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("start",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("count",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  0  "+arg[0].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  1 "+arg[1].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  2  "+arg[2].toString());
            controller.executeCmd("getAlarmLogAndCount", arg);
        }
    }
    /**
     * Same three-field layout as getAlarmLogAndCount but sent as the action log command; its debug
     * lines reuse the alarm log label.
     */
    @JavascriptInterface
    public void getActionLogAndCount(String JSONString){
        Object arg[] = new Object[3];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("start",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("count",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  0  "+arg[0].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  1 "+arg[1].toString());
            if(DEBUG) Log.d(TAG,"   getAlarmLogAndCount  2  "+arg[2].toString());
            controller.executeCmd("getActionLogAndCount", arg);
        }
    }
    /**
     * Forwards start, count and filters, in that order, for one page of tags.
     */
    @JavascriptInterface
    public void getTagsListByPage(String JSONString){
        if(DEBUG) Log.d(TAG,"  getTagsListByPage    JSONString   "+JSONString);
        Object arg[] = new Object[3];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("start",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("count",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("filters",jsonObject);
            if(DEBUG) Log.d(TAG,"   getTagsListByPage  0  "+arg[0].toString());
            if(DEBUG) Log.d(TAG,"   getTagsListByPage  1 "+arg[1].toString());
            if(DEBUG) Log.d(TAG,"   getTagsListByPage  2  "+arg[2].toString());
            controller.executeCmd("getTagsListByPage", arg);
        }
    }

    /**
     * Collects one entry per home page function, eleven in all, in a fixed order the controller
     * relies on; adding a function means extending both this array and the receiving handler.
     */
    @JavascriptInterface
    public void saveFunctionList(String JSONString){

        Object arg[] = new Object[11];
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(DEBUG) Log.d(TAG,"  JSONString  "+JSONString);
        if(jsonObject != null) {
            if(DEBUG) Log.d(TAG,"  jsonObject  "+jsonObject);
            arg[0] = controlModel.getJSONPropertyString("actionLog",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("alarmLog",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("alarmSummary",jsonObject);
            arg[3] = controlModel.getJSONPropertyString("trend",jsonObject);
            arg[4] = controlModel.getJSONPropertyString("dashboard",jsonObject);
            arg[5] = controlModel.getJSONPropertyString("tagsInfo",jsonObject);
            arg[6] = controlModel.getJSONPropertyString("map",jsonObject);
            arg[7] = controlModel.getJSONPropertyString("nodeStatus",jsonObject);
            arg[8] = controlModel.getJSONPropertyString("dataLog",jsonObject);
            arg[9] = controlModel.getJSONPropertyString("stationStatus",jsonObject);
            arg[10] = controlModel.getJSONPropertyString("wisepaasDashboard",jsonObject);
            controller.executeCmd("saveFunctionList", arg);
        }
    }
    @JavascriptInterface
    public void logout(){
        if(DEBUG) Log.d(TAG,"    javascript   logout     " );
        controller.executeCmd("logout", null);
    }
    /**
     * Forwards the page's lang field to the controller, which handles storing and applying it.
     */
    @JavascriptInterface
    public void setLanguage(String JSONString){
        if(DEBUG) Log.d("lang","setLanguage~~~~~~    "+JSONString);
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        if(jsonObject != null) {
            Object arg[] = new Object[1];
            arg[0] = controlModel.getJSONPropertyString("lang",jsonObject);
            controller.executeCmd("setLanguage", arg);
        }
    }

    @JavascriptInterface
    public void getVersion(){
        if(DEBUG) Log.d(TAG,"   getVersion    ");
        controller.executeCmd("getVersion", null);
    }

    /**
     * Forwards the tags string for a read; setTagValue uses the same layout for a write.
     */
    @JavascriptInterface
    public void getTagValue(String JSONString){
        if(DEBUG) Log.d(TAG,"    getTagValue  JSONString     " + JSONString);
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        Object arg[] = new Object[1];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("tags",jsonObject);
            if(DEBUG) Log.d(TAG,"    getTagValue  JSONString  arg[0]   " + arg[0].toString());
            controller.executeCmd("getTagValue", arg);
        }

    }

    @JavascriptInterface
    public void setTagValue(final String JSONString){
        if(DEBUG) Log.d(TAG,"    setTagValue  JSONString     " + JSONString);
        if(DEBUG) Log.d(TAG,"    setTagValue  !!!!!!!   ");


        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        Object arg[] = new Object[1];
        if(jsonObject != null)
        {
            arg[0] = controlModel.getJSONPropertyString("tags",jsonObject);
            if(DEBUG) Log.d(TAG,"    setTagValue  JSONString  arg[0]   " + arg[0].toString());
            controller.executeCmd("setTagValue", arg);
        }
    }
    @JavascriptInterface
    public void getNodeStatus(){
        if(DEBUG) Log.d(TAG,"   getNodeStatus    ");
        controller.executeCmd("getNodeStatus", null);
    }

    /**
     * The controller, not this class, answers with the whole store.
     */
    @JavascriptInterface
    public void getLocalStorageMemAll() {
        controller.executeCmd("getLocalStorageMemAll", null);
    }

    /**
     * Returns one stored value to the page by calling its insertLocalStorageMem function. The work
     * is posted to the UI thread because WebView.loadUrl must run there, while JavaScript bridge
     * calls arrive on another thread. The page always gets a callback, with an empty object when
     * its argument cannot be parsed.
     */
    @JavascriptInterface
    public void getLocalStorageMem(final String JSONString) {
        controlActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(DEBUG) Log.d(TAG, "    getLocalStorageMem  !!!!!!!   ");
                JSONObject jsonObject = controlModel.getJsonObject(JSONString);
                Object arg[] = new Object[1];
                JSONObject result = new JSONObject();
                String jsString = "";
                if(jsonObject != null) {
                    arg[0] = controlModel.getJSONPropertyString("key",jsonObject);
                    if(DEBUG) Log.d(TAG,"    getLocalStorageMem  JSONString  arg[0]   " + arg[0].toString());

                    try {
                        // Builds {key: value} from the store; if put throws, the catch below still
                        // sends whatever the result holds.
                        result.put(arg[0].toString(),controlModel.getJSONPropertyString(arg[0].toString(),localStorageMem));
                        jsString = StringProcess.getJavascriptFunctionStringByJson(result,"insertLocalStorageMem");
                        controlWebView.loadUrl(jsString);
                    } catch (JSONException e) {
                        jsString = StringProcess.getJavascriptFunctionStringByJson(result,"insertLocalStorageMem");
                        controlWebView.loadUrl(jsString);
                    }

                }else{

                    // Unparseable input still answers with an empty object, so the page's callback
                    // always fires.
                    jsString = StringProcess.getJavascriptFunctionStringByJson(result,"insertLocalStorageMem");
                    controlWebView.loadUrl(jsString);
                }

            }
        });
    }

    /**
     * Page-side write to the store; unlike the two-string overload, key and value come out of one
     * JSON argument, and nothing is stored when it cannot be parsed.
     */
    @JavascriptInterface
    public void setLocalStorageMem(String JSONString){
        if(DEBUG) Log.d(TAG,"    setLocalStorageMem  !!!!!!!   ");
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        Object arg[] = new Object[2];
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("key",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("value",jsonObject);
            try {
                // Both fields are stored as strings, so a number sent by the page comes back as
                // text.
                localStorageMem.put(arg[0].toString(),arg[1].toString());
            } catch (JSONException e) {
                if(DEBUG) Log.e(TAG,"setLocalStorageMem  !!!!!!! "+ e.getLocalizedMessage());
            }
        }
        if(DEBUG) Log.d(TAG, "setLocalStorageMem localStorageMem " + localStorageMem.toString());

    }

    /**
     * Deletes the key named in the page's JSON; an absent key changes nothing.
     */
    @JavascriptInterface
    public void removeLocalStorageMem(String JSONString) {
        if(DEBUG) Log.d(TAG,"    removeLocalStorageMem  !!!!!!!      ");
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        Object arg[] = new Object[1];
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("key",jsonObject);
            localStorageMem.remove(arg[0].toString());
        }
    }

    @JavascriptInterface
    public void getNodeList(){
        if(DEBUG) Log.d(TAG,"    getNodeList  !!!!!!!   ");
        controller.executeCmd("getNodeList", null);
    }
    /**
     * Forwards nodeName to fetch the real-time trend groups of that node; getRTrendConfig then
     * takes the node and a chosen group id.
     */
    @JavascriptInterface
    public void getRTrendGroupId(String JSONString){
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        Object arg[] = new Object[1];
        if(jsonObject != null)
        {
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            if(DEBUG) Log.d(TAG,"    getRTrendGroupId  !!!!!!!   ");
            controller.executeCmd("getRTrendGroupId", arg);
        }
    }
    @JavascriptInterface
    public void getRTrendConfig(String JSONString){
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        Object arg[] = new Object[2];
        if(jsonObject != null)
        {
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("trendGroupId",jsonObject);
            if(DEBUG) Log.d(TAG,"    getRTrendConfig  !!!!!!!   ");
            controller.executeCmd("getRTrendConfig", arg);
        }
    }

    @JavascriptInterface
    public void getTagsData(String JSONString){
        if(DEBUG) Log.d(TAG,"    getTagsData  JSONString     " + JSONString);
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        Object arg[] = new Object[1];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("tags",jsonObject);
            if(DEBUG) Log.d(TAG,"    getTagValue  JSONString  arg[0]   " + arg[0].toString());
            controller.executeCmd("getTagsData", arg);
        }

    }

    /**
     * Field names here are capitalised (Interval, Records, Tags), unlike most other calls, and
     * must match what the page sends.
     */
    @JavascriptInterface
    public void getRealTimeTagValues(String JSONString){
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);

        Object arg[] = new Object[3];  //Interval Records Tags //
        if(jsonObject != null)
        {
            arg[0] = controlModel.getJSONPropertyString("Interval",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("Records",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("Tags",jsonObject);
            if(DEBUG) Log.d(TAG,"    getRealTimeTagValues  !!!!!!!   ");
            controller.executeCmd("getRealTimeTagValues", arg);
        }
    }

    /**
     * Debug aid: shows the raw argument from the page with an "html arg: " prefix.
     */
    @JavascriptInterface
    public void showToast(String arg) {
        if(DEBUG) Log.d(TAG,"ip input show toast");
        Toast.makeText(controlActivity, "html arg: " + arg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Page navigation entry point, called by the page and by backPress. The JSON's url field holds
     * a page type such as homePage, not an address. Online, any type is accepted; offline, only
     * the three pages that work without the network are allowed.
     */
    @JavascriptInterface
    public void changePage(String JSONString) {
        if(DEBUG) Log.d(TAG,"changePage " + JSONString);
        JSONObject jsonObject = controlModel.getJsonObject(JSONString);
        if(jsonObject != null)
        {
            // This is the page type handed to setController, for example "dataLog".
            String controllerType = controlModel.getJSONPropertyString("url",jsonObject);
            if(DEBUG) Log.d(TAG,"controllerType " + controllerType);
            // The connectivity check decides which page types are allowed.
            if (controlModel.isOnline()) {
                // The outgoing controller saves its state before setController releases it, so
                // this order must not be reversed. controller is null after an unknown page type.
                if (controller != null) {
                    controller.saveControllerInfo();
                }
                setController(controllerType);
                // controller can be null here, after an unknown page type, and
                // for stationStatus it is the old, released controller until the version check
                // replaces it.
                if (controller != null) {
                    controller.executeCtrl();
                }
            } else {
                // These three pages can be shown without the server, so they load as usual.
                if (controllerType.equals("login") || controllerType.equals("config")  || controllerType.equals("homePage")) {
                    if(DEBUG) Log.d(TAG,"controllerType LOGIN_PAGE_NAME || CONFIG_PAGE_NAME || HOME_PAGE_NAME");
                    if (controller != null) {
                        controller.saveControllerInfo();
                    }
                    setController(controllerType);
                    controller.executeCtrl();
                }else {
                    // Any other page offline shows a toast and falls back to the home page.
                    Toast.makeText(controlActivity, "Please check the network communication", Toast.LENGTH_SHORT).show();
                    // Already on the home page, it stays put instead of being rebuilt.
                    if(controller == null || !controller.getControlPageName().equals("homePage"))
                    {
                        setController("homePage");
                        controller.executeCtrl();
                    }
                }
            }
        }
    }
    @JavascriptInterface
    public void getLanguage(){
        controller.executeCmd("getLanguage", null);
    }

    @JavascriptInterface
    public void getSelectedNode() {
        if(DEBUG) Log.d(TAG,"getSelectedNode ");
        controller.executeCmd("getSelectedNode", null);
    }

    /**
     * Reads nodeName with the overload that takes the raw string, so there is no separate parse
     * step here.
     */
    @JavascriptInterface
    public void getMapListByNode(String jsonString) {
        if(DEBUG) Log.d(TAG,"getMapListByNode " + jsonString);
        Object arg[] = new Object[1];
        arg[0] = controlModel.getJSONPropertyString("nodeName",jsonString);
        controller.executeCmd("getMapListByNode", arg);
    }

    @JavascriptInterface
    public void getMapConfig(String jsonString) {
        if(DEBUG) Log.d(TAG,"getMapConfig ");
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        if(jsonObject != null) {
            Object arg[] = new Object[3];
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("mapType",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("mapName",jsonObject);
            controller.executeCmd("getMapConfig", arg);
        }
    }

    /**
     * Like getMapListByNode, reads nodeName directly from the raw string.
     */
    @JavascriptInterface
    public void getHisTrendGroupId(String jsonString) {
        if(DEBUG) Log.d(TAG,"getHisTrendGroupId " + jsonString);
        Object arg[] = new Object[1];
        arg[0] = controlModel.getJSONPropertyString("nodeName",jsonString);
        controller.executeCmd("getHisTrendGroupId", arg);
    }

    /**
     * Forwards nodeName and trendGroupId for one history trend group.
     */
    @JavascriptInterface
    public void getHisTrendConfig(String jsonString) {
        if(DEBUG) Log.d(TAG,"getHisTrendConfig" );
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        if(DEBUG) Log.d(TAG,"jsonObject " + jsonObject);
        if(jsonObject != null){
            Object arg[] = new Object[2];
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("trendGroupId",jsonObject);
            controller.executeCmd("getHisTrendConfig", arg);
        }
    }

    @JavascriptInterface
    public void getIntervalText() {
        if(DEBUG) Log.d(TAG,"getIntervalText");
        controller.executeCmd("getIntervalText", null);
    }

    /**
     * Forwards the Tags field (capitalised) for the data log request.
     */
    @JavascriptInterface
    public void getDataLog(String jsonString){
        if(DEBUG) Log.d(TAG,"getDataLog  JSONString " + jsonString);
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        Object arg[] = new Object[1];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("Tags",jsonObject);
            if(DEBUG) Log.d(TAG,"getTagValue JSONString arg[0] " + arg[0].toString());
            controller.executeCmd("getDataLog", arg);
        }
    }

    /**
     * Forwards nodeName and filters for the station status page.
     */
    @JavascriptInterface
    public void getStationStatus(String jsonString){
        if(DEBUG) Log.d(TAG,"getStationStatus  JSONString " + jsonString);
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        Object arg[] = new Object[2];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("filters",jsonObject);
            if(DEBUG) Log.d(TAG,"getStationStatus JSONString arg[0] " + arg[0].toString());
            controller.executeCmd("getStationStatus", arg);
        }
    }

    /**
     * Forwards nodeName, port and state, in that order, to change a comport's status.
     */
    @JavascriptInterface
    public void setComportStatus(String jsonString) {
        if(DEBUG) Log.d(TAG,"setComportStatus  JSONString " + jsonString);
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        Object arg[] = new Object[3];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("port",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("state",jsonObject);
            if(DEBUG) Log.d(TAG,"getStationStatus JSONString arg[0] " + arg[0].toString());
            controller.executeCmd("setComportStatus", arg);
        }
    }

    /**
     * Adds unit between port and state, so the array has four slots; the order must match the
     * controller's setDeviceStatus handler.
     */
    @JavascriptInterface
    public void setDeviceStatus(String jsonString) {
        if(DEBUG) Log.d(TAG,"setDeviceStatus  JSONString " + jsonString);
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        Object arg[] = new Object[4];
        if(jsonObject != null){
            arg[0] = controlModel.getJSONPropertyString("nodeName",jsonObject);
            arg[1] = controlModel.getJSONPropertyString("port",jsonObject);
            arg[2] = controlModel.getJSONPropertyString("unit",jsonObject);
            arg[3] = controlModel.getJSONPropertyString("state",jsonObject);
            if(DEBUG) Log.d(TAG,"getStationStatus JSONString arg[0] " + arg[0].toString());
            controller.executeCmd("setDeviceStatus", arg);
        }
    }

    @JavascriptInterface
    public void getTrendSetting() {
        if(DEBUG) Log.d(TAG,"getTrendSetting");
        // An empty array rather than null is sent, so the handler receives an array with no
        // arguments.
        Object arg[] = new Object[0];
        controller.executeCmd("getTrendSetting", arg);
    }

    /**
     * Reads groupId when the argument parses.
     */
    @JavascriptInterface
    public void saveTrendSetting(String jsonString) {
        if(DEBUG) Log.d(TAG,"getTrendSetting");
        JSONObject jsonObject = controlModel.getJsonObject(jsonString);
        Object arg[] = new Object[1];
        if(jsonObject != null) {
            arg[0] = controlModel.getJSONPropertyString("groupId",jsonObject);
        }
        // The command is sent even when parsing fails, and then its only slot is null.
        controller.executeCmd("saveTrendSetting", arg);
    }
}
