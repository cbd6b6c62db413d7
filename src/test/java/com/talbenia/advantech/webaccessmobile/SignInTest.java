/*
 * Covers the login page through logout: project lookup by address, sign-in, auto-login on restart,
 * the config page, back-key and offline navigation, and page storage. Tests that sign in by hand
 * pass ACCOUNT to inputAccount with the password filled in. Others use app.signIn and then check
 * what the session keeps or clears.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talbenia.advantech.webaccessmobile.tool.Model;

import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Login page, sign-in, auto-login, home, config, back key, offline navigation, page storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppCase {

    /**
     * inputAccount's argument, with remember set to true; String.format fills %s with the
     * password.
     */
    private static final String ACCOUNT = "{\"ip\":\"$SERVER\",\"projectName\":\"Plant\",\"username\":\"admin\",\"password\":\"%s\",\"remember\":\"true\"}";

    @Test
    public void projectsByAddressAndItsErrors() throws Exception {
        app.call("getProjectListByIp", "{\"ip\":\"$SERVER\"}");
        assertEquals("javascript:insertProjectList({\"projectList\":[\"Plant\",\"Office\"]})", app.waitFor("insertProjectList"));
        app.call("getLanguage");
        assertEquals("javascript:insertLanguage({\"lang\":\"en\"})", app.waitFor("insertLanguage"));

        // no such address, then nobody answering there
        app.call("getProjectListByIp", "{\"ip\":\"not an address\"}");
        app.quiet();
        // A malformed address is rejected with a toast instead of a project list.
        assertEquals("IP Invalid", AppDriver.lastToast());
        // This address is well-formed but nobody answers. No project list comes back and the same
        // toast shows again, making two in all.
        app.call("getProjectListByIp", "{\"ip\":\"http://127.0.0.1:1\"}");
        app.assertNoLoad("insertProjectList");
        assertEquals(2, countToasts("IP Invalid"));
    }

    /**
     * Counts every shown toast with exactly this text, since lastToast sees only the latest one.
     */
    private static int countToasts(String text) {
        int count = 0;
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (text.equals(AppDriver.toastText(toast))) count++;
        }
        return count;
    }

    @Test
    public void signInSubscribesAndOpensHome() {
        app.signIn();
        app.quiet();
        // Sign-in also registers for push notifications, which its toast confirms.
        assertEquals("Push notification Successfully Registered", AppDriver.lastToast());
        app.call("getFunctionList");
        assertTrue(app.waitFor("insertFunctionList").contains("\"actionLog\":true"));
        // the home page opens the system data socket
        Object systemData = ReflectionHelpers.getField(app.jsi().getControlModel(), "systemData");
        // The socket sits in the model's private systemData and is read by reflection.
        Socket socket = ReflectionHelpers.getField(systemData, "socket");
        assertTrue(AppDriver.until(socket::connected));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginPage() {
        // A wrong password keeps the user on the login page, with a toast and no login state.
        app.call("inputAccount", String.format(ACCOUNT, "wrong"));
        app.assertNoLoad("home.html");
        assertEquals("Incorrect user account or password", AppDriver.lastToast());
        assertFalse(app.jsi().getControlModel().isLogin());
    }

    @Test
    public void autoLoginAfterRestart() {
        app.signIn();
        // Restarting with an empty intent goes straight home, because the account was remembered.
        app.startApp(new Intent());
        app.waitFor("home.html");
    }

    @Test
    public void homeShowsTheAlarmBadge() {
        app.signIn();
        // The badge number comes from the numberalarm preference, set directly here.
        MyWebAccess.prefs.edit().putInt("numberalarm", 2).apply();
        app.call("getFunctionList");
        assertEquals("javascript:insertAlarmSummaryBadge({\"badgetNumber\":2})", app.waitFor("insertAlarmSummaryBadge"));
    }

    @Test
    public void configLanguageVersionFunctionsAndTrendSetting() {
        app.signIn();
        app.page("config");
        app.waitFor("config.html");
        app.call("setLanguage", "{\"lang\":\"fr\"}");
        app.call("getLanguage");
        assertEquals("javascript:insertLanguage({\"lang\":\"fr\"})", app.waitFor("insertLanguage"));

        app.call("getVersion");
        // The app version and the stub server's version are reported together.
        assertEquals("javascript:insertVersion({\"version\":{\"appVersion\":\"1.0\",\"serverVersion\":\"2.0.40\"}})", app.waitFor("insertVersion"));

        // saveFunctionList takes "true" and "false" strings, while getFunctionList answers with
        // JSON booleans.
        app.call("saveFunctionList", "{\"actionLog\":\"false\",\"alarmLog\":\"true\",\"alarmSummary\":\"true\",\"trend\":\"true\","
                + "\"dashboard\":\"true\",\"tagsInfo\":\"true\",\"map\":\"false\",\"nodeStatus\":\"true\",\"dataLog\":\"true\","
                + "\"stationStatus\":\"true\",\"wisepaasDashboard\":\"false\"}");
        app.call("getFunctionList");
        String functions = app.waitFor("insertFunctionList");
        assertTrue(functions, functions.contains("\"actionLog\":false") && functions.contains("\"map\":false")
                && functions.contains("\"nodeStatus\":true") && functions.contains("\"wisepaasDashboard\":false"));

        app.call("getTrendSetting");
        assertEquals("javascript:insertTrendSetting({\"trendGroupId\":\"true\"})", app.waitFor("insertTrendSetting"));
        // An empty groupId turns the trend setting from "true" to "false".
        app.call("saveTrendSetting", "{\"groupId\":\"\"}");
        app.call("getTrendSetting");
        assertEquals("javascript:insertTrendSetting({\"trendGroupId\":\"false\"})", app.waitFor("insertTrendSetting"));

        // the server gone, the version is left empty
        app.stopServer();
        app.call("getVersion");
        assertTrue(app.waitFor("insertVersion").contains("\"serverVersion\":\"\""));
    }

    @Test
    public void logoutEndsTheSessionButKeepsTheRememberedAccount() {
        app.signIn();
        app.page("config");
        app.waitFor("config.html");
        // Logout clears the login flag, removes the numberalarm preference and drops systemData.
        app.call("logout");
        app.waitFor("login.html");
        Model model = app.jsi().getControlModel();
        assertFalse(model.isLogin());
        assertFalse(MyWebAccess.prefs.contains("numberalarm"));
        assertNull(ReflectionHelpers.getField(model, "systemData"));

        // After logout the project list holds only the remembered project, and the account history
        // still has admin.
        app.call("getProjectList");
        assertEquals("javascript:insertProjectList({\"projectList\":[\"Plant\"]})", app.waitFor("insertProjectList"));
        app.call("getAccountHistoryList");
        assertTrue(app.waitFor("insertAccountHistoryList").contains("\"username\":\"admin\""));

        // no auto-login after a restart
        app.startApp(new Intent());
        app.waitFor("login.html");
        app.assertNoLoad("home.html");
    }

    @Test
    public void backKeyAndOfflineNavigation() {
        app.signIn();
        app.page("config");
        app.waitFor("config.html");
        // Back from config returns home.
        app.activity.onBackPressed();
        app.waitFor("home.html");
        // an unknown page leaves no controller: the next page opens, online and offline
        app.page("nowhere");
        app.quiet();
        assertEquals("The page not ready yet", AppDriver.lastToast());
        app.page("config");
        app.waitFor("config.html");
        app.page("nowhere");
        app.quiet();

        // With no active network, opening actionLog falls back to home with a toast. Asking again
        // from home loads nothing, but config still opens.
        ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.page("actionLog");
        app.waitFor("home.html");
        assertEquals("Please check the network communication", AppDriver.lastToast());
        app.page("actionLog");
        app.assertNoLoad("actionLog.html");
        assertEquals("Please check the network communication", AppDriver.lastToast());
        app.page("config");
        app.waitFor("config.html");

        app.activity.onBackPressed();
        app.waitFor("home.html");
        // home while logged in: the app exits
        app.activity.onBackPressed();
        // The second back press on home, while logged in, finishes the activity.
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pageStorageAndToast() {
        app.signIn();
        app.page("tagsInfoList");
        app.waitFor("tagsInfoList.html");
        // Two keys are stored. Fetching one returns only that key, and after it is removed the
        // full listing holds only b.
        app.call("setLocalStorageMem", "{\"key\":\"a\",\"value\":\"1\"}");
        app.call("setLocalStorageMem", "{\"key\":\"b\",\"value\":\"2\"}");
        app.call("getLocalStorageMem", "{\"key\":\"a\"}");
        // The fragment ends in "(" so it cannot match the insertLocalStorageMemAll callback.
        assertEquals("javascript:insertLocalStorageMem({\"a\":\"1\"})", app.waitFor("insertLocalStorageMem("));
        app.call("removeLocalStorageMem", "{\"key\":\"a\"}");
        app.call("getLocalStorageMemAll");
        assertEquals("javascript:insertLocalStorageMemAll({\"b\":\"2\"})", app.waitFor("insertLocalStorageMemAll"));
        // The toast shows the argument prefixed with "html arg: ".
        app.call("showToast", "hello");
        app.quiet();
        assertEquals("html arg: hello", AppDriver.lastToast());
    }
}
