/*
 * Runs the app against a copy of the stub data whose server version drops from 2.0.40 to 2.0.35,
 * below the 2.0.36 that station status needs. The dataFile override supplies the copy. The test
 * expects the page not to load and an upgrade dialog to appear instead.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A server older than the station status page needs.
 */
@RunWith(RobolectricTestRunner.class)
public class OldServerTest extends AppCase {

    @Override
    protected String dataFile() throws Exception {
        File old = File.createTempFile("old-server", ".json");
        old.deleteOnExit();
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")));
        // The replace matches the exact "version": "2.0.40" text, so different spacing in the stub
        // would leave the version unchanged.
        Files.write(old.toPath(), data.replace("\"version\": \"2.0.40\"", "\"version\": \"2.0.35\"").getBytes());
        return old.getPath();
    }

    @Test
    public void stationStatusAsksForAnUpgrade() {
        app.signIn();
        app.page("stationStatus");
        app.assertNoLoad("stationStatus.html");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Prompt", shadowOf(dialog).getTitle().toString());
        assertEquals("The station status page needs the server upgraded to version 2.0.36", shadowOf(dialog).getMessage().toString());
    }
}
