/*
 * Shows the dashboard web page inside the shared WebView and keeps in-view navigation to the
 * dashboard's own origin. executeCtrl moves onto the UI thread and runs createObj,
 * preUpdateWebView and updateWebView in that order, so the view is reset before the remote page
 * loads. A link whose scheme, host and port match the dashboard URL stays in the WebView; any
 * other link is handed to the system as an ACTION_VIEW intent.
 */
package com.talbenia.advantech.webaccessmobile.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.User;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;

public class DashboardViewController extends Controller {
    public DashboardViewController(Activity activity, WebView mainWebView, JavaScriptInterface javaScriptInterface, String pageName, Project project, User user, Server server) {
        super(activity, mainWebView, javaScriptInterface, pageName, project, user, server);
    }

    @Override
    public void executeCtrl() {
        // WebView may only be touched from the UI thread, so the whole setup is posted there
        // whatever thread calls executeCtrl.
        controlActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createObj();
                preUpdateWebView();
                updateWebView();
            }
        });
    }

    @Override
    public void executeCmd(String cmd, Object[] values) {
        Log.d("debug", "DASHBOARD_VIEW_COMMAND " + cmd);
        switch (cmd) {
        }
    }

    @Override
    public void releaseResource() {

    }

    @Override
    public void saveControllerInfo() {

    }

    public void createObj() {

    }

    private void preUpdateWebView() {
        mainWebView.loadData(null,null,null);
    }

    private void updateWebView() {
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        String url = Constants.DASHBOARD_VIEW_WEB_URL;
        // The language is joined with '&' as a further query parameter, so the page is requested
        // in the user's language.
        url +="&lang="+controlModel.getLang();
        mainWebView.loadUrl(url);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri target = Uri.parse(url);
                // The link is compared against the base constant, not the current page, so the
                // path and the lang parameter play no part and only the origin decides.
                if (isSameOrigin(target, Uri.parse(Constants.DASHBOARD_VIEW_WEB_URL))) {
                    view.loadUrl(url);
                } else {
                    try {
                        controlActivity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        Log.e("debug", "DASHBOARD_VIEW open link " + e.getLocalizedMessage());
                    }
                }
                // Returning true in both branches stops the WebView's own navigation. Same-origin
                // links load only through the explicit loadUrl above, and foreign links never open
                // inside the app; if no app handles the intent, the link is only logged.
                return true;
            }
        });
        mainWebView.addJavascriptInterface(controlJavaScriptInterface, "appJsInterface");
    }

    /**
     * Uri.getPort returns -1 when no port is written, so a URL without a port and one naming the
     * scheme's default port, such as 443, count as different origins.
     */
    private static boolean isSameOrigin(Uri a, Uri b) {
        return TextUtils.equals(a.getScheme(), b.getScheme())
                && TextUtils.equals(a.getHost(), b.getHost())
                && a.getPort() == b.getPort();
    }
}
