package com.talbenia.advantech.webaccessmobile.define;

/**
 * Values shared across the app at run time. SERVER_URL is set on sign-in (or from the last login),
 * DASHBOARD_VIEW_WEB_URL follows it through StringProcess.updateUrlPath.
 */
public class Constants {
    /**
     * Every HttpClient request starts with this, so before it is set no request reaches a server.
     */
    public static String SERVER_URL = "";

    public static String DASHBOARD_VIEW_WEB_URL = "";

    /**
     * True while no pushed message dialog is open.
     */
    public static boolean SHOW_PUSH_MESSAGE_DIALOG = true;

    /**
     * How long a page's socket request waits for the socket's authentication before it gives up.
     */
    public static final int SOCKET_AUTH_WAIT_SECONDS = 10;
}
