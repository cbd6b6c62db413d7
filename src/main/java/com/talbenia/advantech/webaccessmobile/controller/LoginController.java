/*
 * Handles sign-in: executeCtrl either logs in again with stored credentials or shows login.html
 * and clears the launcher badge. Page commands list projects by server IP or from storage, list
 * past accounts, and submit a login. A login goes through httpClient.inputAccount to
 * inputAccountResponse, which reads the token, fills the shared project and user objects,
 * optionally saves them and subscribes the device for push messages; subscribeNotifyResponse then
 * records server state and switches to the alarm summary or home page. The static
 * Constants.SERVER_URL carries the chosen server from IP lookup or auto login into the saved
 * project.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.MyWebAccess;
import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.HttpClient;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class LoginController extends Controller {
    private static final String TAG = "LoginController";
    private static boolean DEBUG = false;
    /**
     * Cached stored login values, filled by autoLogin and saveControllerInfo; until one of those
     * runs they are null, and getProjectListByIP passes them to updateUrlPath as they are.
     */
    String lastProjectName;
    String lastUsername;
    String lastPassword;
    String lastIP;
    String lastServerToken;
    /**
     * Set once the login page has been requested, so a failed login does not load it a second
     * time.
     */
    private boolean isDisplayPage;
    private HttpClient httpClient;

    public LoginController(Activity activity, WebView mainWebView, JavaScriptInterface jsi, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, jsi, pageName, project, user, server);
        // httpClient is created here so it exists before executeCtrl or any page command uses it.
        createObj();
    }

    @Override
    public void executeCtrl() {
        if (controlModel.isLogin()) {
            if (DEBUG)
                Log.d(TAG, "auto login");
            autoLogin();
        } else {
            if (DEBUG) Log.d(TAG, "no auto login");
            displaysPage();
            // Clears the app icon badge count through ShortcutBadger when no session is kept.
            ShortcutBadger.removeCount(MyWebAccess.getInstance());
        }
    }

    public void autoLogin() {
        lastProjectName = controlModel.getLastProjectName();
        lastUsername = controlModel.getLastUsername();
        lastPassword = controlModel.getLastPassword();
        lastIP = controlModel.getLastIP();
        lastServerToken = controlModel.getLastServerToken();

        // With an empty stored token nothing happens here: no request is sent and the login page
        // is not shown.
        if (!lastServerToken.equals("")) {
            // Setting the static URL here also makes inputAccountResponse store this IP as the
            // project's address.
            Constants.SERVER_URL = lastIP;
            StringProcess.updateUrlPath(lastProjectName, lastUsername, lastPassword);
            // Project before user: setControlUser copies controlProject.getIP() into the user's
            // attribute 4.
            setControlProject(lastIP, lastProjectName);
            setControlUser(lastUsername, lastPassword, lastProjectName, lastServerToken);
            httpClient.setServerToken(lastServerToken);
            // The remember flag is passed as "true", so a successful auto login saves the user and
            // project again.
            inputAccount(lastProjectName, lastUsername, lastPassword, "true");
        }
    }

    public void displaysPage() {
        // The flag is set before the page load is posted, so inputAccountResponse sees it even if
        // the load has not run yet.
        isDisplayPage = true;
        controlModel.cancelNotifyAlarmSummary();
        controlActivity.runOnUiThread(new Runnable() {
            public void run() {
                updateWebView();
            }
        });
    }

    private void createObj() {
        httpClient = factory.createHttpClient();
        isDisplayPage = false;
    }

    @Override
    public void executeCmd(String functionName, Object[] arguments) {
        if (DEBUG) {
            Log.d(TAG, "login executeCmd " + functionName);
        }
        switch (functionName) {
            //搜尋 ip 清單
            case "getProjectListByIp":
                // The first argument is the server address typed on the page.
                getProjectListByIP(arguments[0].toString());
                break;

            //專案清單
            case "getProjectList":
                getProjectList();
                break;

            //登入帳戶歷史清單
            case "getAccountHistoryList":
                getAccountHistoryList();
                break;

            //使用者帳號 登入
            case "inputAccount":
                // Arguments by position: project name, user name, password and the remember flag,
                // which is later compared against the exact text "true".
                inputAccount(arguments[0].toString(), arguments[1].toString(), arguments[2].toString(), arguments[3].toString());
                break;

            case "getLanguage":
                insertLanguage();
                break;

        }
    }


    //透過ip取得專案清單
    private void getProjectListByIP(String serverUrl) {
        controlModel.showLoadingView();
        // The address is normalised by getProperIp and kept in the static server URL, which a
        // later successful login copies into the project.
        Constants.SERVER_URL = controlModel.getProperIp(serverUrl);
        if (DEBUG) {
            Log.d(TAG, "getProjectListByIP " + serverUrl + " Constants.SERVER_URL " + Constants.SERVER_URL);
        }
        StringProcess.updateUrlPath(lastProjectName, lastUsername, lastPassword);
        // The reply arrives in getProjectListByIPResponse, which stops the loading view shown
        // above.
        httpClient.getWebAccessProjectList(this);
    }

    //透過ip取得專案清單 http回應值
    public void getProjectListByIPResponse(final String receiveMessage) {
        if (DEBUG) {
            Log.d(TAG, "getProjectListByIPResponse");
        }
        controlModel.stopLoadingView();
        if (controlModel.getHttpResult(receiveMessage)) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the resString property of the raw reply is passed to the page's
                    // insertProjectList function.
                    String resultString = controlModel.getJSONPropertyString("resString", receiveMessage);
                    String insertProjectListUrl = StringProcess.getJavascriptFunctionStringBy1WayStringArrayString(resultString, "projectList", "insertProjectList");
                    if (DEBUG) {
                        Log.d(TAG, "insertProjectListUrl ok " + insertProjectListUrl);
                    }
                    mainWebView.loadUrl(insertProjectListUrl);
                    if (DEBUG) {
                        Log.d(TAG, "getProjectListByIPResponse ok");
                    }
                }
            });
        } else {
            controlModel.stopLoadingView();
            // Any unsuccessful result is reported to the user as an invalid IP.
            controlModel.toastString("IP Invalid");
        }
    }

    //專案清單
    private void getProjectList() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lists the projects kept in local storage rather than asking a server.
                String[] projectList = controlModel.getProjectArray();
                String insertProjectListUrl = StringProcess.getJavascriptFunctionStringBy1WayArray(projectList, "projectList", "insertProjectList");
                mainWebView.loadUrl(insertProjectListUrl);
            }
        });
    }

    //登入帳戶歷史清單
    private void getAccountHistoryList() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray userAccountHistoryArray = controlModel.getUserAccountHistoryArray();
                String insertAccountHistoryListUrl = StringProcess.getJavascriptFunctionStringBy1WayJsonArray(userAccountHistoryArray, "accountList", "insertAccountHistoryList");
                mainWebView.loadUrl(insertAccountHistoryListUrl);
            }
        });
    }

    //使用者帳號 登入
    private void inputAccount(String projectName, String username, String password, String isRememberUsernamePassword) {
        // The loading view is stopped again in inputAccountResponse.
        controlModel.showLoadingView();
        httpClient.inputAccount(projectName, username, password, isRememberUsernamePassword, this);
    }

    //使用者帳號 登入 http回應值
    public void inputAccountResponse(String projectName, String username, String password, String isRememberUsernamePassword, String receiveMessage) {
        // An empty token marks a failed login; any non-empty token is accepted as success.
        String serverToken = controlModel.getJSONPropertyString("token", receiveMessage);
        Log.d(TAG, "inputAccountResponse");
        if (!serverToken.equals("")) {
            // The project is filled before setControlUser because that method reads controlProject
            // for the IP; the IP comes from the static server URL set by IP lookup or auto login.
            controlProject.setAttribute(0, Constants.SERVER_URL);
            controlProject.setAttribute(1, projectName);
            setControlUser(username, password, controlProject.getProjectName(), serverToken);
            httpClient.setServerToken(serverToken);

            // Exact, case-sensitive match, so "True" or "false" both skip saving.
            if (isRememberUsernamePassword.equals("true")) {
                saveLoginUser();
                saveLoginProject();
            }
            // On success the loading view is still stopped below, before the subscribe reply
            // arrives.
            subscribeNotify(projectName, username, password);
        } else {
            Log.d(TAG, "inputAccountResponse empty");
            controlModel.stopLoadingView();
            controlModel.toastString(lang.USERNAME_PASSWORD_ERROR);
            // During auto login the page was never shown, so it is loaded now to let the user
            // retry.
            if (!isDisplayPage) {
                displaysPage();
            }
            ShortcutBadger.removeCount(MyWebAccess.getInstance());
        }
        // Runs on both the success and the failure path.
        controlModel.stopLoadingView();
    }

    //AndroidPhone 訂閱
    private void subscribeNotify(String projectName, String username, String password) {
        // Sends the device ID, fixed platform and type values, the language, and the push tokens
        // and message type read from the model; the reply comes to subscribeNotifyResponse.
        httpClient.subscribeNotify(controlModel.getSystemInfoDeviceID(), "Android", projectName, username, password, "true"
                , "scada", controlModel.getLang(), controlModel.getFirebaseToken(), controlModel.getBaiduNotificationChannelId(), controlModel.getPushMessageType(), this);
    }

    //AndroidPhone 訂閱 http回應值
    public void subscribeNotifyResponse(final String receiveMessage) {
        controlModel.stopLoadingView();
        if (DEBUG) Log.d(TAG, "receiveMessage " + receiveMessage);
        // A subscribe failure only changes the toast; the server updates and the page change below
        // run either way.
        if (controlModel.getHttpResult(receiveMessage)) {
            if (DEBUG) Log.d(TAG, "PUSH_NOTIFICATION_SUCCESS");
            controlModel.toastString(lang.PUSH_NOTIFICATION_SUCCESS);
        } else {
            if (DEBUG) Log.d(TAG, "PUSH_NOTIFICATION_FAIL");
            controlModel.toastString(lang.PUSH_NOTIFICATION_FAIL);
        }

        // These server attributes are set whatever the subscribe result, before the URL paths are
        // rebuilt from the logged-in user.
        controlServer.setAttribute(2, controlModel.getJSONPropertyString("resString", receiveMessage));
        controlServer.setAttribute(1, "true");
        StringProcess.updateUrlPath(controlUser.getProjectName(), controlUser.getUsername(), controlUser.getPassword());

        // When the model's alarm-summary notify flag is set, the alarm summary page opens instead
        // of the home page.
        if (controlModel.isNotifyAlarmSummary()) {
            controlJavaScriptInterface.changePage(StringProcess.getChangePageURL("alarmSummary"));
        } else {
            controlJavaScriptInterface.changePage(StringProcess.getChangePageURL("homePage"));
        }
    }

    private void saveLoginUser() {
        controlModel.saveLoginUser(controlUser);
    }

    private void setControlProject(String ip, String projectName) {
        controlProject.setAttribute(0, ip);
        controlProject.setAttribute(1, projectName);
    }

    private void setControlUser(String username, String password, String projectName, String serverToken) {
        // Attribute indexes: 0 user name, 1 password, 2 project, 3 server token, 4 IP taken from
        // controlProject, which must already be set.
        controlUser.setAttribute(0, username);
        controlUser.setAttribute(1, password);
        controlUser.setAttribute(2, projectName);
        controlUser.setAttribute(3, serverToken);
        controlUser.setAttribute(4, controlProject.getIP());
    }

    private void saveLoginProject() {
        controlModel.saveLoginProject(controlProject);
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.loadUrl("file:///android_asset/login.html");
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    @Override
    public void saveControllerInfo() {
        try {
            // The token currently held by the HTTP client replaces attribute 3 before the user is
            // persisted.
            controlUser.setAttribute(3, httpClient.getServerToken());
            lastServerToken = controlUser.getServerToken();
            controlModel.updateUserDB(controlUser);
            // The cached last values are refreshed from the user so the saved account and URL
            // paths match what was persisted.
            lastIP = controlUser.getServerIP();
            lastProjectName = controlUser.getProjectName();
            lastUsername = controlUser.getUsername();
            lastPassword = controlUser.getPassword();
            lastServerToken = controlUser.getServerToken();
            // Server attribute 0 gets the user's IP before the server is saved.
            controlServer.setAttribute(0, lastIP);
            StringProcess.updateUrlPath(lastProjectName, lastUsername, lastPassword);
            controlModel.saveLoginAccount(lastIP, lastProjectName, lastUsername, lastPassword, lastServerToken);
            controlModel.saveLoginServer(controlServer);
        } catch (Exception exception) {
            Log.e(TAG, exception.getLocalizedMessage());
        }
    }

    private void loginSuccess() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a call to the page's cbAccountLogin with status set to true and runs it
                // in the page.
                String s = StringProcess.getJavascriptFunctionStringByString("status", "true", "cbAccountLogin");
                mainWebView.loadUrl(s);
            }
        });
    }
}
