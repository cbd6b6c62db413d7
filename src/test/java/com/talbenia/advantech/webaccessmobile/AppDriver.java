/*
 * Drives the app under Robolectric for the tests and for the AppStart script. It launches a node
 * server from stubs/server and reads its port from the first line the server prints, builds
 * MainActivity, and invokes JavaScriptInterface methods by reflection on a HandlerThread of its
 * own while pumping the main looper. Output is observed through the RecordingWebView shadow, which
 * logs every WebView load into one static list, and through Robolectric's records of toasts,
 * dialogs and started activities. The fields loadsSeen, toastsSeen and dialogsSeen mark what has
 * already been read, so waitFor, news and assertNoLoad each consume only newer events. Build one
 * driver per test, call startServer and then startApp, and end with stop.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbenia.advantech.webaccessmobile.customView.DataLogSettingModel;
import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.fragment.MainWebViewFragment;
import com.talbenia.advantech.webaccessmobile.tool.JavaScriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the user's and the pages' part for the tests and the start: runs the server stand-in,
 * starts MainActivity, calls JavaScriptInterface from a bridge thread of its own as the WebView
 * does, and collects what the app answers.
 */
public class AppDriver {
    /**
     * Every wait loop here (call, waitFor, until and quiet) gives up after 15 seconds of
     * wall-clock time.
     */
    private static final long TIMEOUT_MS = 15000;

    /**
     * Records every load into any WebView, in order.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static, so every WebView and every driver share it; the constructor clears
         * it so that each test sees only its own loads.
         */
        static final List<String> LOADS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void loadUrl(String url) {
            // The load is recorded before the shadow handles it, so the entry exists even if that
            // call then throws.
            LOADS.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Data loads are stored as the base URL, a space and the HTML, so waitFor can match on
            // either part.
            LOADS.add(baseUrl + " " + data);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private Process server;
    /**
     * host stays empty until startServer or the caller sets it, and call replaces $SERVER with it.
     */
    public String host = "";
    public MainActivity activity;
    /**
     * view and window search the windows of current, so tests switch it when another activity
     * opens or finishes.
     */
    public Activity current;
    private final HandlerThread bridge = new HandlerThread("JavaBridge");
    /**
     * loadsSeen is the index of the first load that waitFor or news has not yet returned;
     * toastsSeen and dialogsSeen do the same for toasts and dialogs.
     */
    private int loadsSeen;
    private int toastsSeen;
    private int dialogsSeen;

    public AppDriver() {
        // Cleared first so that its indexes start at zero, matching the fresh loadsSeen.
        RecordingWebView.LOADS.clear();
        // the app's own statics outlive a test in the same class loader
        Constants.SERVER_URL = "";
        Constants.SHOW_PUSH_MESSAGE_DIALOG = true;
        DataLogSettingModel.getInstance().resetAll();
        // Private statics are reset by field name through reflection, so renaming any of these
        // fields in the app breaks every test that builds a driver.
        ReflectionHelpers.setStaticField(com.talbenia.advantech.webaccessmobile.service.ServiceHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.talbenia.advantech.webaccessmobile.service.ServiceHelper.class, "dialogMessage", null);
        ReflectionHelpers.setStaticField(com.talbenia.advantech.webaccessmobile.tool.Model.class, "notifyAlarmSummary", false);
        ReflectionHelpers.setStaticField(com.talbenia.advantech.webaccessmobile.tool.DialogMessage.class, "messageList", new ArrayList<String>());
        ReflectionHelpers.setStaticField(com.talbenia.advantech.webaccessmobile.tool.DialogMessage.class, "tagNameList", new ArrayList<String>());
        // The bridge thread must be running before call posts to its looper.
        bridge.start();
    }

    /**
     * Starts the server stand-in with its data file, or another one; returns host:port.
     */
    public String startServer(String dataFile) throws IOException {
        // node is started with a relative script path, so the tests must run from the module
        // folder with stubs/server installed.
        List<String> command = new ArrayList<>(List.of("node", "stubs/server/server.js"));
        if (dataFile != null) command.add(dataFile);
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line, which is taken as the port; standard
        // output is not read after that, and a null from readLine means the process ended without
        // printing.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (port == null) throw new IOException("the server stand-in did not start (npm ci in stubs/server?)");
        host = "127.0.0.1:" + port.trim();
        return host;
    }

    public void stopServer() {
        // destroy does not wait for the process to exit, and when no server was started here (the
        // -Dserver case in AppStart) nothing happens.
        if (server != null) server.destroy();
    }

    public void stop() {
        stopServer();
        // quitSafely lets bridge tasks that are already due finish before the thread ends.
        bridge.quitSafely();
    }

    public MainActivity startApp(Intent intent) {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        current = activity;
        idle();
        return activity;
    }

    public JavaScriptInterface jsi() {
        // Reaches the bridge object through the fragment in R.id.content_main, so this throws if
        // another fragment sits there or none does.
        return ((MainWebViewFragment) activity.getFragmentManager().findFragmentById(R.id.content_main)).getJSInterface();
    }

    /**
     * Calls a JavaScriptInterface method on the bridge thread, with no argument or one JSON text,
     * and waits until it returns; fails if it does not in time.
     */
    public void call(final String method, final String json) {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array carries an exception from the bridge thread back to the test thread.
        final RuntimeException[] failure = new RuntimeException[1];
        final JavaScriptInterface jsi = jsi();
        // Posting to the bridge looper keeps the call off the main thread, and anything the method
        // posts to the UI runs only when the loop below idles the main looper.
        new Handler(bridge.getLooper()).post(() -> {
            try {
                if (json == null) {
                    JavaScriptInterface.class.getMethod(method).invoke(jsi);
                } else {
                    JavaScriptInterface.class.getMethod(method, String.class).invoke(jsi, json.replace("$SERVER", host));
                }
            } catch (Exception e) {
                // Reflection wraps the method's own exception in an InvocationTargetException,
                // which becomes the cause here.
                failure[0] = new RuntimeException(method, e);
            } finally {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The main looper is idled while waiting, so a bridge method that waits on UI work can
        // still finish.
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            idle();
            sleep(10);
        }
        // The timeout is checked first, so a call that is still running is reported as not
        // returned, whatever it might later throw.
        if (done.getCount() > 0) throw new AssertionError(method + " has not returned");
        if (failure[0] != null) throw failure[0];
    }

    public void call(String method) {
        call(method, null);
    }

    public static void idle() {
        // Runs every task already due on the main looper; tasks scheduled for later stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static List<String> loads() {
        // The copy is taken under the list's own lock, as iterating a synchronizedList requires,
        // so callers can walk the copy while loads keep arriving.
        synchronized (RecordingWebView.LOADS) {
            return new ArrayList<>(RecordingWebView.LOADS);
        }
    }

    /**
     * Waits for a WebView load, made after this call or an earlier unread one, that holds the text;
     * returns it.
     */
    public String waitFor(String text) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            List<String> loads = loads();
            // Only loads from loadsSeen onward are searched and loadsSeen moves past the match, so
            // waiting twice for the same text needs two loads.
            for (int i = loadsSeen; i < loads.size(); i++) {
                if (loads.get(i).contains(text)) {
                    loadsSeen = i + 1;
                    return loads.get(i);
                }
            }
            sleep(10);
        }
        // The failure message lists the unread loads to show what arrived instead.
        throw new AssertionError("no load with " + text + " in " + loads().subList(loadsSeen, loads().size()));
    }

    /**
     * Lets the app work until the condition holds; false if it does not in time.
     */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            sleep(10);
        }
        // The condition is checked once more after the loop, so a success on the last pass still
        // counts.
        return condition.getAsBoolean();
    }

    public void page(String name) {
        // The name is put into the JSON without escaping, so it must contain no quote or
        // backslash.
        call("changePage", "{\"url\":\"" + name + "\"}");
    }

    /**
     * Signs in to the stand-in's project as a remembered user and waits for the home page.
     */
    public void signIn() {
        // $SERVER points the login at this driver's host.
        call("inputAccount", "{\"ip\":\"$SERVER\",\"projectName\":\"Plant\",\"username\":\"admin\",\"password\":\"admin123\",\"remember\":\"true\"}");
        waitFor("home.html");
    }

    /**
     * Fails if a load made since the last one read holds the text.
     */
    public void assertNoLoad(String text) {
        // quiet runs first so that late loads are included; news then consumes them together with
        // toasts and dialogs, which this method does not check.
        quiet();
        for (String load : news()) {
            if (load.contains(text)) throw new AssertionError("unexpected " + load);
        }
    }

    public static String lastToast() {
        // Reads Robolectric's toast record directly, so no cursor moves and nothing is marked
        // read.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lets the app work until nothing new comes for a while.
     */
    public void quiet() {
        long last = System.currentTimeMillis();
        // Starting at -1 makes the first pass count as a change and reset the timer.
        int count = -1;
        long end = last + TIMEOUT_MS;
        // Stops once 700 ms pass with no change in the combined count of loads, toasts and
        // dialogs, or when the timeout ends.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < 700) {
            idle();
            int now = RecordingWebView.LOADS.size() + ShadowToast.shownToastCount() + ShadowDialog.getShownDialogs().size();
            if (now != count) {
                count = now;
                last = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    public static String toastText(Toast toast) {
        // The toast's text is read from a field of its shadow, looked up by name.
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /**
     * The texts of a window's text views, buttons included, top to bottom.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty text views are skipped, and children are visited depth first in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * What came back since the last call: loads, toasts, dialogs and started activities.
     */
    public List<String> news() {
        List<String> news = new ArrayList<>();
        List<String> loads = loads();
        // Each loop advances its cursor as it reads, so the next call returns only later items.
        for (; loadsSeen < loads.size(); loadsSeen++) news.add("load " + loads.get(loadsSeen));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) news.add("toast " + toastText(toasts.get(toastsSeen)));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            news.add("dialog " + texts(dialogs.get(dialogsSeen).getWindow().getDecorView()));
        }
        Intent started;
        // getNextStartedActivity removes each intent from Robolectric's queue as it returns it, so
        // this loop drains the queue; the last intent is kept in lastStarted.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            news.add("activity " + started.toUri(0));
            lastStarted = started;
        }
        return news;
    }

    /**
     * Set by news and read and cleared by AppStart's open.
     */
    public Intent lastStarted;

    /**
     * The shown dialog's window, else the current activity's.
     */
    public View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's context can be wrapped, so it is unwrapped below until an Activity or a
        // non-wrapper remains.
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // a dialog of the current activity, or one over all apps
        boolean shown = dialog != null && dialog.isShowing() && (owner == current || !(owner instanceof Activity));
        return shown ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    public View view(String idName) {
        // The name is looked up in the app package first and then among android's ids, so for
        // example button1 resolves to android.R.id.button1 when the app has no such id.
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        if (id == 0) id = current.getResources().getIdentifier(idName, "id", "android");
        View view = window().findViewById(id);
        // Falls back to the activity when the view is not in the chosen window, for example when a
        // dialog is on top.
        if (view == null) view = current.findViewById(id);
        if (view == null) throw new AssertionError("no view " + idName);
        return view;
    }
}
