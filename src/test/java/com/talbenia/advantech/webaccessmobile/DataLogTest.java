/*
 * Tests the data log flow against the node server's data: the data log list page, the bridge
 * answers for the data log page, and the native DataLogSettingController screen with its range,
 * interval, unit and data type controls. Each test signs in and moves between pages through the
 * driver. openSetting takes the intent the app started, builds the controller from it, and points
 * app.current at it so that view lookups search its window. After Apply or Cancel the tests set
 * current back to MainActivity and read the settings back through getIntervalText and getDataLog,
 * checking which choices were kept.
 */
package com.talbenia.advantech.webaccessmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talbenia.advantech.webaccessmobile.customView.DataLogSettingController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Data log list, data log page and the data log setting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLogTest extends AppCase {

    private void openDataLog() {
        app.signIn();
        app.page("dataLogList");
        app.waitFor("dataLogList.html");
        // Node1 is stored as selectedNode before the dataLog page opens.
        app.call("setLocalStorageMem", "{\"key\":\"selectedNode\",\"value\":\"Node1\"}");
        app.page("dataLog");
        app.waitFor("dataLog.html");
    }

    private DataLogSettingController openSetting() {
        app.page("dataLogSetting");
        // Robolectric does not launch started activities, so the intent is taken from its queue
        // here and the activity is built from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DataLogSettingController.class.getName(), intent.getComponent().getClassName());
        DataLogSettingController setting = Robolectric.buildActivity(DataLogSettingController.class, intent).setup().get();
        // app.view reads the windows of current, so current must point at the new screen before
        // any lookup.
        app.current = setting;
        return setting;
    }

    /**
     * Clicks a view, or its child N, and lets the app work as a user's pause would.
     */
    private void click(String id, int... child) {
        android.view.View view = app.view(id);
        if (child.length > 0) view = ((ViewGroup) view).getChildAt(child[0]);
        view.performClick();
        // idle runs what the click posted, such as a dialog, before the caller reads the screen.
        AppDriver.idle();
    }

    private void pickDate(String id, Calendar date) {
        click(id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button hands the date to the screen's listener, as a user's OK
        // would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Reads the shown warning and closes it.
     */
    private static String warning() {
        // Takes the latest alert dialog, so the click just before must have shown a warning.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // The warning is dismissed here so the next step starts with no dialog showing.
        dialog.dismiss();
        AppDriver.idle();
        return message;
    }

    @Test
    public void dataLogListShowsNodesGroupsSelectedNodeAndTrendSetting() {
        app.signIn();
        app.page("dataLogList");
        app.waitFor("dataLogList.html");
        app.call("getNodeList");
        app.waitFor("insertNodeList");
        app.call("getHisTrendGroupId", "{\"nodeName\":\"Node1\"}");
        // Group ids arrive as strings inside a dataLogList array.
        assertEquals("javascript:insertHisTrendGroupId({\"dataLogList\":[{\"id\":\"1\",\"name\":\"Tank history\"}]})", app.waitFor("insertHisTrendGroupId"));
        app.call("setLocalStorageMem", "{\"key\":\"selectedNode\",\"value\":\"Node1\"}");
        app.call("getSelectedNode");
        assertEquals("javascript:insertSelectedNode({\"nodeName\":\"Node1\"})", app.waitFor("insertSelectedNode"));
        app.call("getTrendSetting");
        app.waitFor("insertTrendSetting");
    }

    @Test
    public void dataLogShowsConfigTagDataIntervalAndData() {
        openDataLog();
        app.call("getHisTrendConfig", "{\"nodeName\":\"Node1\",\"trendGroupId\":\"1\"}");
        // The config lists its Tags as plain names, while getTagsData and getDataLog take objects
        // that have a Name.
        assertEquals("javascript:insertHisTrendConfig({\"trendConfig\":{\"id\":\"1\",\"name\":\"Tank history\",\"Tags\":[\"TankLevel\",\"FlowRate\"]}})",
                app.waitFor("insertHisTrendConfig"));
        app.call("getTagsData", "{\"tags\":[{\"Name\":\"FlowRate\"}]}");
        assertTrue(app.waitFor("insertTagsData").contains("\"Description\":\"Flow rate\""));
        app.call("getIntervalText");
        assertEquals("javascript:insertIntervalText({\"IntervalText\":\"3S\"})", app.waitFor("insertIntervalText"));
        app.call("getDataLog", "{\"Tags\":[{\"Name\":\"TankLevel\"}]}");
        String data = app.waitFor("insertDataLog");
        // With the default setting the request carries an interval of 3 seconds and 120 records,
        // and the answer includes an EndTime.
        assertTrue(data, data.contains("\"IntervalType\":\"S\",\"Interval\":\"3\",\"Records\":120") && data.contains("\"EndTime\":\""));
    }

    @Test
    public void settingScreenAppliesItsRangeAndInterval() throws Exception {
        openDataLog();
        DataLogSettingController setting = openSetting();
        // it opens on the last six minutes, 3 seconds apart
        assertEquals("3", text("datalog_setting_edit_text_interval"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Both ends are parsed in the same minute format, so the range is exact to the minute: 6 ×
        // 60 × 1000 = 360000 ms.
        long range = format.parse(text("datalog_setting_edit_text_end_date") + " " + text("datalog_setting_edit_text_end_time")).getTime()
                - format.parse(text("datalog_setting_edit_text_start_date") + " " + text("datalog_setting_edit_text_start_time")).getTime();
        assertEquals(6 * 60 * 1000, range);

        // the start a day earlier: the interval follows the range
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate("datalog_setting_edit_text_start_date", yesterday);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterday.getTime()), text("datalog_setting_edit_text_start_date"));
        // One day plus six minutes is 86760 s, and over 120 records that gives 86760 / 120 = 723
        // s, just as the opening 360 s / 120 gave 3.
        assertEquals("723", text("datalog_setting_edit_text_interval"));

        ((EditText) app.view("datalog_setting_edit_text_interval")).setText("900");
        // Child 3 of the data type control is chosen, and getDataLog later reports it as DataType
        // 3.
        click("segment_control_datatype", 3);
        click("datalog_setting_apply");
        // isFinishing is true only if Apply accepted the values and closed the screen.
        assertTrue(setting.isFinishing());

        app.current = app.activity;
        app.call("getIntervalText");
        // The typed 900 replaces the computed 723 and is reported with the S unit.
        assertEquals("javascript:insertIntervalText({\"IntervalText\":\"900S\"})", app.waitFor("insertIntervalText"));
        app.call("getDataLog", "{\"Tags\":[{\"Name\":\"TankLevel\"}]}");
        String data = app.waitFor("insertDataLog");
        assertTrue(data, data.contains("\"IntervalType\":\"S\",\"Interval\":\"900\",\"Records\":120") && data.contains("\"DataType\":\"3\""));
        app.activity.onBackPressed();
        app.waitFor("dataLogList.html");
    }

    @Test
    public void settingScreenWarnings() {
        openDataLog();
        DataLogSettingController setting = openSetting();
        EditText interval = (EditText) app.view("datalog_setting_edit_text_interval");

        interval.setText("");
        click("datalog_setting_apply");
        // An empty interval is refused before any range check.
        assertEquals("The interval cannot be empty or 0.", warning());
        interval.setText("1");
        click("datalog_setting_apply");
        assertEquals("The interval must be at least 3 seconds.", warning());

        // six minutes hold no day; in minutes the interval must stay within them
        click("segment_control_unit", 3);
        AlertDialog extend = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The time range is too short for this unit. Extend the time range first.", shadowOf(extend).getMessage().toString());
        // Confirming the warning puts the unit back to seconds, as the label check below shows.
        extend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Seconds", text("datalog_setting_text_view_interval"));
        // Child 1 selects minutes, and with a six-minute range the allowed interval is 1 to 6.
        click("segment_control_unit", 1);
        assertEquals("Minutes", text("datalog_setting_text_view_interval"));
        interval.setText("7");
        click("datalog_setting_apply");
        assertEquals("The interval must be between 1 and 6.", warning());
        // an interval too long for a number gets the same range warning
        interval.setText("99999999999");
        click("datalog_setting_apply");
        assertEquals("The interval must be between 1 and 6.", warning());

        // an end before the start is refused
        String end = text("datalog_setting_edit_text_end_date");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate("datalog_setting_edit_text_end_date", yesterday);
        assertEquals("The start time must be before the end time.", warning());
        // The refused date leaves the end date text as it was.
        assertEquals(end, text("datalog_setting_edit_text_end_date"));

        // the unit and data type chosen are dropped with Cancel
        click("segment_control_datatype", 2);
        click("datalog_setting_cancel");
        assertTrue(setting.isFinishing());
        app.current = app.activity;
        app.call("getIntervalText");
        // The interval text is back to 3S and DataType to 0, so neither the Minutes unit nor data
        // type 2 was saved.
        assertEquals("javascript:insertIntervalText({\"IntervalText\":\"3S\"})", app.waitFor("insertIntervalText"));
        app.call("getDataLog", "{\"Tags\":[{\"Name\":\"TankLevel\"}]}");
        assertTrue(app.waitFor("insertDataLog").contains("\"DataType\":\"0\""));
    }
}
