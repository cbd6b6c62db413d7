package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.language.langController;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;
import com.talbenia.advantech.webaccessmobile.tool.Model;
import com.talbenia.advantech.webaccessmobile.tool.StringProcess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every page controller. JavaScriptInterface hands each page call to executeCmd; the
 * controller answers the page by loading javascript: calls into the WebView.
 */
public abstract class Controller {
    private static final String TAG = "Controller";
    private static final boolean DEBUG = false;

    protected Activity controlActivity;
    protected WebView mainWebView;
    protected JavaScriptInterface controlJavaScriptInterface;
    protected Model controlModel;
    protected Project controlProject;
    protected User controlUser;
    protected Server controlServer;
    protected Factory factory = Factory.getInstance();
    protected langController lang;
    private String controlPageName;
    // set by a socket controller's "authenticated" listener
    protected volatile boolean auth;

    public Controller(Activity activity, WebView mainWebView, JavaScriptInterface jsi, String pageName, Project project, User user, Server server) {
        this.controlActivity = activity;
        this.mainWebView = mainWebView;
        this.controlJavaScriptInterface = jsi;
        this.controlPageName = pageName;
        this.controlProject = project;
        this.controlUser = user;
        this.controlServer = server;
        this.controlModel = jsi.getControlModel();
        // Needs controlModel, so it must come after the line above.
        this.lang = controlModel.getLangObject(controlModel.getLang());
    }

    /**
     * Loads the controller's page.
     */
    public abstract void executeCtrl();

    /**
     * Runs one page call; arguments are in the order JavaScriptInterface puts them.
     */
    public abstract void executeCmd(String command, Object[] arguments);

    /**
     * Called before the next page's controller takes over.
     */
    public void releaseResource() {
    }

    /**
     * Called by changePage before the page is left.
     */
    public void saveControllerInfo() {
    }

    /**
     * Waits up to SOCKET_AUTH_WAIT_SECONDS for the socket authentication, before a socket request.
     */
    protected void waitForSocketAuth() throws InterruptedException {
        // Returns as soon as auth is true, checked once a second, so it waits at most
        // SOCKET_AUTH_WAIT_SECONDS (10 s) and returns with auth still false on timeout; the caller
        // has to check auth itself. An interrupt ends the wait by throwing.
        for (int second = 0; !auth && second < Constants.SOCKET_AUTH_WAIT_SECONDS; second++) {
            Thread.sleep(1000);
        }
    }

    public String getControlPageName() {
        return controlPageName;
    }

    protected void insertLanguage() {
        // WebView calls must run on the UI thread, and these helpers may be called from page calls
        // or HTTP callbacks on other threads.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainWebView.loadUrl(StringProcess.getJavascriptFunctionStringByString("lang", controlModel.getLang(), "insertLanguage"));
            }
        });
    }

    protected void insertLocalStorageMemAll() {
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainWebView.loadUrl(StringProcess.getJavascriptFunctionStringByJson(controlJavaScriptInterface.getLocalStorageMem(), "insertLocalStorageMemAll"));
            }
        });
    }

    /**
     * Puts every key of every object in the array into the page storage.
     */
    protected void setLocalStorageMem(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONArray keys = item.names();
            // names() is null for an empty object, which adds nothing.
            for (int j = 0; keys != null && j < keys.length(); j++) {
                try {
                    String key = keys.getString(j);
                    // A key that fails is skipped; the other keys are still stored.
                    controlJavaScriptInterface.setLocalStorageMem(key, item.getString(key));
                } catch (JSONException e) {
                    if (DEBUG) Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    // HTTP answers shared by several controllers; a controller that asks for one overrides it.
    public void getNodeListResponse(String receiveMessage) {
    }

    public void getTagsDataResponse(String receiveMessage) {
    }

    public void alarmAckResponse(String receiveMessage) {
    }
}
