/*
 * Builds the screen that shows the app's pages: a WebView inside a ScrollView, paired with a
 * JavaScriptInterface and a Model made from the hosting activity. Each time the view is created, a
 * new WebView and interface are made and the login controller's page is loaded.
 */
package com.talbenia.advantech.webaccessmobile.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;

/**
 * Holds the WebView that shows the pages, inside a ScrollView, and the JavaScriptInterface that
 * serves them; it opens the login page.
 */
public class MainWebViewFragment extends Fragment {
    private static final String TAG = "MainWebViewFragment";
    private static final boolean DEBUG = false;

    private Factory factory = Factory.getInstance();
    private JavaScriptInterface jsInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreateView");
        Activity activity = getActivity();
        ScrollView mainWebViewScroll = new ScrollView(activity);
        // Stretches the WebView to the full height even when the page is shorter than the screen.
        mainWebViewScroll.setFillViewport(true);
        WebView mainWebView = new WebView(activity);
        mainWebViewScroll.addView(mainWebView);

        // The Model is built from the activity, so its activity-only features, such as the loading
        // view and exitApp, work for these pages.
        jsInterface = factory.createJavaScriptInterface(activity, mainWebView, factory.createModel(activity), mainWebViewScroll);
        // The controller has to be chosen before executeCtrl, which loads the chosen controller's
        // page.
        jsInterface.setController("login");
        jsInterface.executeCtrl();
        return mainWebViewScroll;
    }

    /**
     * Null until onCreateView has run.
     */
    public JavaScriptInterface getJSInterface() {
        return jsInterface;
    }
}
