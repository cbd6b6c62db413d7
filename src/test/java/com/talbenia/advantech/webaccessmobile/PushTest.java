/*
 * Shows pushed alarm messages through ServiceHelper and inspects the dialog they produce. push
 * delivers one message and click presses one dialog button; each then calls AppDriver.idle before
 * anything reads the dialog. shown returns the dialog's visible texts in order. Overlay permission
 * is granted before every test, since the dialog draws over other apps.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.talbenia.advantech.webaccessmobile.service.ServiceHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The pushed alarm dialog, shown over other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppCase {

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void push(String message, String tagName) {
        ServiceHelper.createInstance(RuntimeEnvironment.getApplication()).showPushMessage(message, tagName);
        AppDriver.idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * Title, tag name, message, close and open buttons.
     */
    private static List<String> shown() {
        return AppDriver.texts(dialog().getWindow().getDecorView());
    }

    @Test
    public void twoPushesShowOneDialogThatPagesBetweenThem() {
        push("Tank level high", "TankLevel");
        push("Pump stopped", "PumpOn");
        // The second push joins the open dialog, which shows the newest message.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("Alarm", "PumpOn", "Pump stopped", "Close", "Open"), shown());

        click(R.id.previous_message_button);
        assertEquals(Arrays.asList("TankLevel", "Tank level high"), shown().subList(1, 3));
        // Paging stops at the ends: a second previous stays on the first message, and a second
        // next stays on the last.
        click(R.id.previous_message_button);
        assertEquals(Arrays.asList("TankLevel", "Tank level high"), shown().subList(1, 3));
        click(R.id.next_message_button);
        assertEquals(Arrays.asList("PumpOn", "Pump stopped"), shown().subList(1, 3));
        click(R.id.next_message_button);
        assertEquals(Arrays.asList("PumpOn", "Pump stopped"), shown().subList(1, 3));
    }

    @Test
    public void closeStartsANewDialogInTheUsersLanguage() {
        push("Tank level high", "TankLevel");
        push("Flow low", "FlowRate");
        push("Pump stopped", "PumpOn");
        // Closing hides the dialog even with three messages queued.
        click(R.id.dialog_close_button);
        assertFalse(dialog().isShowing());

        // After the close, the next push opens a second dialog in the language saved by then,
        // French here.
        app.jsi().getControlModel().saveLang("fr");
        push("Pump stopped", "PumpOn");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("Alarme", "PumpOn", "Pump stopped", "Fermer", "Ouvrir"), shown());
        // The new dialog holds only that one message, so previous keeps showing it.
        click(R.id.previous_message_button);
        assertEquals("Pump stopped", shown().get(2));
    }

    @Test
    public void openLeadsToTheAlarmSummaryAfterSignIn() {
        app.signIn();
        push("Tank level high", "TankLevel");
        // Open closes the dialog and starts MainActivity with action set to alarmSummary.
        click(R.id.active_button_dialog);
        assertFalse(dialog().isShowing());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alarmSummary", open.getStringExtra("action"));

        // Starting the app with that intent lands on the alarm summary while the user is still
        // logged in, and clears the notify flag.
        app.startApp(open);
        app.waitFor("alarmSummary.html");
        assertFalse(app.jsi().getControlModel().isNotifyAlarmSummary());
        assertTrue(app.jsi().getControlModel().isLogin());
    }
}
