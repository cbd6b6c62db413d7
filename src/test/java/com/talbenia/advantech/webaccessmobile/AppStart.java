package com.talbenia.advantech.webaccessmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbenia.advantech.webaccessmobile.customView.DataLogSettingController;
import com.talbenia.advantech.webaccessmobile.service.ServiceHelper;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: runs the app under Robolectric, its host here, against the server stand-in (or the
 * server -Dserver=host:port names), and plays the pages' and the user's part from the calls file
 * -Dcalls=FILE, one line each:
 * <pre>
 * METHOD [JSON]      a JavaScriptInterface call; $SERVER becomes the server's host:port
 * back               the back key
 * open               start the last activity the app asked for (the overlay settings: granted)
 * allow | deny       answer the permission request
 * type ID TEXT       set the text of the view with that R.id name
 * click ID [N]       click it (android ids too, e.g. button1), or its child N
 * date YYYY-MM-DD    answer the shown date picker
 * time HH:MM         answer the shown time picker
 * push MESSAGE TAG   a pushed alarm, handed to the app as its push path does
 * shot FILE.png      draw the current window
 * </pre>
 * After each line it prints what came back: loads into the WebView, toasts, dialogs, activities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        String server = System.getProperty("server", "");
        app.host = server.isEmpty() ? app.startServer(null) : server.replaceFirst("^https?://", "");
        System.out.println("server " + app.host);
        app.startApp(new Intent(Intent.ACTION_MAIN));
        print(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            run(app, line.trim());
            app.quiet();
            if (app.current.isFinishing()) app.current = app.activity;
            print(app);
        }
        app.stop();
    }

    private static void print(AppDriver app) {
        for (String news : app.news()) System.out.println("  " + news);
    }

    private static void run(AppDriver app, String line) throws Exception {
        String[] words = line.split(" ", 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (words[0]) {
            case "back":
                app.current.onBackPressed();
                break;
            case "open":
                open(app);
                break;
            case "allow":
            case "deny":
                String[] permissions = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[permissions.length];
                Arrays.fill(results, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                app.activity.onRequestPermissionsResult(1, permissions, results);
                break;
            case "type":
                ((TextView) app.view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                View view = app.view(words[1]);
                // a number after the id clicks that child, e.g. a segment
                if (words.length > 2) view = ((ViewGroup) view).getChildAt(Integer.parseInt(words[2]));
                view.performClick();
                break;
            case "date":
                String[] date = words[1].split("-");
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "time":
                String[] time = words[1].split(":");
                ((TimePickerDialog) dialog).updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                ((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "push":
                String rest = line.substring(5).trim();
                int tag = rest.lastIndexOf(' ');
                ServiceHelper.createInstance(RuntimeEnvironment.getApplication()).showPushMessage(rest.substring(0, tag), rest.substring(tag + 1));
                break;
            case "shot":
                View window = app.window();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  shot " + words[1]);
                break;
            default:
                app.call(words[0], line.contains(" ") ? line.substring(words[0].length() + 1) : null);
                break;
        }
    }

    private static void open(AppDriver app) {
        Intent intent = app.lastStarted;
        app.lastStarted = null;
        if (intent == null) {
            System.out.println("  nothing to open");
        } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            app.startApp(intent);
        } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DataLogSettingController.class.getName())) {
            app.current = Robolectric.buildActivity(DataLogSettingController.class, intent).setup().get();
        } else {
            System.out.println("  opened outside the app: " + intent.toUri(0));
        }
    }
}
