/*
 * Checks the app's start-up through an AppDriver. Opening MainActivity loads the login page, and a
 * database left at version 2 is upgraded on start. Runtime permissions are asked only after the
 * overlay-permission screen returns, and a denial shows a toast. The app's uncaught-exception
 * handler writes a crash log and then passes the exception to the handler it replaced. The file
 * logger appends timestamped lines. Tests start the app through the driver, and stop() shuts it
 * down and restores the process-wide exception handler so later tests do not inherit it.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;

import com.talbenia.advantech.webaccessmobile.Log.CustomFileLogger;
import com.talbenia.advantech.webaccessmobile.tool.Factory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, its permission requests, the crash and file logs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();
    /**
     * This is read when the test instance is built, before startApp installs the app's handler, so
     * stop() can put back the earlier handler.
     */
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stop() {
        app.stop();
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    @Test
    public void mainActivityOpensTheLoginPage() {
        app.startApp(new Intent());
        assertEquals("file:///android_asset/login.html", app.waitFor("login.html"));
    }

    @Test
    public void aVersion2DatabaseIsUpgradedAtTheStart() {
        // the tables as version 2 left them: no wisepaasDashboard nor trendSetting column
        File path = RuntimeEnvironment.getApplication().getDatabasePath("webaccessDB");
        // openOrCreateDatabase needs the databases directory to exist, and a fresh test
        // environment may not have created it yet.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The current schema is built with the app's own onCreate, then two columns are dropped to
        // get the version 2 layout. Setting version 2 makes the app's helper run its upgrade path
        // when the app opens the database at start.
        Factory.getInstance().createDBConnection(RuntimeEnvironment.getApplication()).onCreate(old);
        old.execSQL("ALTER TABLE SystemInfo DROP COLUMN wisepaasDashboard");
        old.execSQL("ALTER TABLE SystemInfo DROP COLUMN trendSetting");
        old.setVersion(2);
        old.close();

        app.startApp(new Intent());
        app.waitFor("login.html");
        // The database is opened read-only so the check cannot change the schema or version the
        // app just wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "SystemInfo"));
        db.close();
    }

    @Test
    public void permissionsAreAskedAfterTheOverlayAndADenialToasts() {
        MainActivity activity = app.startApp(new Intent());
        // The first activity started for a result is the overlay-permission screen. The permission
        // request follows only after its result arrives, and even RESULT_CANCELED lets the flow go
        // on.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE}, asked);
        // The request code is 1 and one of the three results is a denial. A single denied entry
        // among the results is enough to produce the toast checked below.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Please grant the permissions the app asks for", AppDriver.lastToast());
    }

    @Test
    public void crashLogIsWrittenAndHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        // This is set before startApp, so the app's handler installed during start takes this
        // lambda as the handler it hands exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        app.startApp(new Intent());
        IllegalStateException crash = new IllegalStateException("boom");
        // The installed handler is called directly rather than by throwing, so the test thread
        // keeps running and can check the results.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        // Crash logs go under WebAccess in external storage with the prefix Exception_, and this
        // test expects exactly one.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "WebAccess").listFiles((dir, name) -> name.startsWith("Exception_"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void fileLoggerAppendsDatedLines() throws Exception {
        // The name given becomes the file name prefix, which is why the filter below looks for
        // "Trace_".
        CustomFileLogger logger = new CustomFileLogger("Trace");
        logger.log("first");
        logger.log("second");
        File[] logs = new File(Environment.getExternalStorageDirectory(), "WebAccess").listFiles((dir, name) -> name.startsWith("Trace_"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertEquals(2, lines.size());
        // Each line is a yyyy-MM-dd HH:mm:ss.SSS timestamp, one space, then the message. Passing
        // the line as the assertion message shows the real text if the match fails.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first"));
        assertTrue(lines.get(1).endsWith(" second"));
    }
}
