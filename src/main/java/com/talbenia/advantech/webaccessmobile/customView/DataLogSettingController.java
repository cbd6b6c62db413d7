/*
 * Lets the user pick a data log query: a start and end date and time, a sampling interval with a
 * unit (seconds, minutes, hours or days) and a data type (last, maximum, minimum or average). On
 * create, the fields are filled with a default range ending now when the shared
 * DataLogSettingModel reports a negative record count, and from the model otherwise. Each accepted
 * date, time or unit change recomputes tempInterval as the range in the chosen unit divided by 120
 * (at least 1). intervalIsValid later uses tempInterval as the floor for the interval. Apply
 * validates the fields, writes them all to the model, sets its record count and closes the screen;
 * Cancel just closes it.
 */
package com.talbenia.advantech.webaccessmobile.customView;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.talbenia.advantech.webaccessmobile.R;
import com.talbenia.advantech.webaccessmobile.tool.Factory;
import com.talbenia.advantech.webaccessmobile.tool.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DataLogSettingController extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "DataSettingController";
    /**
     * Number of records a query aims for: the suggested interval is the range divided by this, and
     * applySetting stores it as the record count unless the interval is 1.
     */
    private static final int SEARCH_RECORDS = 120;

    /**
     * Used only by getStartTime: 1000 * 120 * 3 = 360000 ms, so the default start is six minutes
     * before now.
     */
    private static final int SEARCH_LIMITED = 1000;

    private static final boolean DEBUG = false;

    private SegmentControl segmentControlUnit;
    private SegmentControl segmentControlDataType;

    private EditText startDateEditText;
    private EditText startTimeEditText;
    private EditText endDateEditText;
    private EditText endTimeEditText;

    private EditText intervalEditText;
    private Button applyButton;
    private Button cancelButton;

    private TextView intervalTextView;

    private List<String> unitTitles;

    /**
     * Holds the last warning dialog built by the warning helpers, each of which skips building a
     * new one while this one is still showing.
     */
    AlertDialog intervalDialog;

    /**
     * Shared singleton: read in onCreate to restore the fields, written only by applySetting.
     */
    private DataLogSettingModel model =  DataLogSettingModel.getInstance();

    /**
     * Suggested minimum interval for the current range and unit, in that unit. Seeded from the
     * model in onCreate and replaced by every accepted date, time or unit change.
     */
    private int tempInterval;

    // The unit and data type chosen here; the model takes them only on Apply.
    private int unit;
    private int dataType;

    /**
     * Used by updateApplicationLanguage to create controlModel, which supplies the language code.
     */
    Factory factory = Factory.getInstance();
    Model controlModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the locale is set before the layout is inflated so it shows localized
        // strings, and the views are bound before the segment controls and keyboard settings use
        // them.
        super.onCreate(savedInstanceState);
        updateApplicationLanguage();
        setContentView(R.layout.activity_data_log_setting);
        initialLayout();
        initialSegmentControl();

        disableEditTextPopupKeyboard();

        // No records stored yet: start with the default time range
        if(model.getRecords() < 0) {
            // Null makes each setter use its default: six minutes before now for the start, now
            // for the end.
            setStartDateAndTime(null);
            setEndDateAndTime(null);
            // The fields hold HH:mm, so ":00" is appended to give the model full HH:mm:ss times.
            // The interval is whatever the layout's interval field holds at this point.
            model.init(segmentControlUnit.getSelectedSegmentIndex(), intervalEditText.getText().toString(), startDateEditText.getText().toString(), startTimeEditText.getText().toString() + ":00", endDateEditText.getText().toString(),endTimeEditText.getText().toString() + ":00",segmentControlDataType.getSelectedSegmentIndex());
        } else {
            // The model stores times with seconds; removeSeconds trims them back to the HH:mm form
            // the fields use.
            String start = model.getStartDate() + " " + removeSeconds(model.getStartTime());
            String end = model.getEndDate() + " " + removeSeconds(model.getEndTime());
            setStartDateAndTime(start);
            setEndDateAndTime(end);
            intervalEditText.setText(model.getInterval());
            // The model's unit is used directly as an index into unitTitles, so it must be 0..3.
            intervalTextView.setText(unitTitles.get(model.getUnit()));
            segmentControlUnit.setSelectedSegmentIndex(model.getUnit());
            segmentControlDataType.setSelectedSegmentIndex(model.getDataType());
        }

        // Integer.valueOf throws on an empty or non-numeric string, so the model's interval must
        // be plain digits here.
        tempInterval = Integer.valueOf(model.getInterval());
        unit = model.getUnit();
        dataType = model.getDataType();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.datalog_setting_apply:
                // On failure the warning dialog is already showing and the screen stays open.
                if(verifySetting())
                    applySetting();
                break;
            case R.id.datalog_setting_cancel:
                finish();
                break;
            case R.id.datalog_setting_edit_text_start_date:
            case R.id.datalog_setting_edit_text_end_date:
                // Only the date and time EditTexts are registered under these ids, so the casts
                // match the views.
                datePicker((EditText) v);
                break;
            case R.id.datalog_setting_edit_text_start_time:
            case R.id.datalog_setting_edit_text_end_time:
                timePicker((EditText) v);
                break;
            case R.id.datalog_setting_edit_text_interval:
                // The field was made non-focusable by disableSoftInputFromAppearing, so focus is
                // turned back on before the keyboard is requested. The Done handler turns it off
                // again.
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm1 != null){
                    imm1.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
               break;
        }
    }

    /**
     * Decides whether the stripped interval string fits the current range and unit. Each rejection
     * shows its own warning dialog. The empty case builds a local dialog rather than using
     * intervalDialog, so it is not guarded against stacking.
     */
    private boolean intervalIsValid(String value) {
        if(value.length() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.data_log_warning_interval_cannot_0_message)).setTitle(R.string.data_log_warning_title);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }

        int totalSeconds = getTotalDiffSeconds();
        // Uses the chosen unit, which the unit listener updates only when the new unit is
        // accepted.
        int valueByUnit = getValueByUnit(totalSeconds, unit);
        // value has had leading zeros stripped by the caller, so "000" arrives empty and is
        // rejected above; an over-long digit string is refused as out of range.
        int interval;
        try {
            interval = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // The message shows valueByUnit, the largest interval the current range allows.
            intervalWarningLessDialog(valueByUnit);
            return false;
        }
        // A range holding at least 120 units (valueByUnit / SEARCH_RECORDS > 0) only rejects
        // intervals below the auto-computed minimum tempInterval; shorter ranges instead require
        // 1..valueByUnit.
        // Example: 7200 s in seconds gives valueByUnit 7200, 7200/120 = 60, so any interval >=
        // tempInterval passes.
        if(valueByUnit > 0 && valueByUnit / SEARCH_RECORDS > 0) {
            if (interval < tempInterval) {
                intervalWarningDialog();
                return false;
            } else {
                return true;
            }
        } else {
            // Example: a 90-minute range with unit minutes gives 90 / 120 = 0, so the interval
            // must be 1..90. If the range is shorter than one unit or ends before it starts,
            // valueByUnit is 0 or negative and every interval is rejected.
            if (interval <= 0 || interval > valueByUnit) {
                intervalWarningLessDialog(valueByUnit);
                return false;
            }else {
                return true;
            }
        }
    }

    /**
     * Shown when the start is not strictly before the end.
     */
    private void timeWarningDialog() {
        if(intervalDialog == null || !intervalDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.data_log_warning_time_message)).setTitle(R.string.data_log_warning_title);
            builder.setPositiveButton(R.string.ok, null);
            intervalDialog = builder.create();
            intervalDialog.show();
        }
    }

    /**
     * The argument is the upper bound that is filled into the message.
     */
    private void intervalWarningLessDialog(int interval) {
        if(intervalDialog == null || !intervalDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.data_log_warning_interval_less_message), interval)).setTitle(R.string.data_log_warning_title);
            builder.setPositiveButton(R.string.ok, null);
            intervalDialog = builder.create();
            intervalDialog.show();
        }
    }

    /**
     * Fills in tempInterval followed by the lowercased unit title, for example 12 and "minutes".
     */
    private void intervalWarningDialog() {
        if(intervalDialog == null || !intervalDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.data_log_warning_interval_greater_message), tempInterval + " " + getUnitText(unit).toLowerCase())).setTitle(R.string.data_log_warning_title);
            builder.setPositiveButton(R.string.ok, null);
            intervalDialog = builder.create();
            intervalDialog.show();
        }
    }

    /**
     * OK puts the segment back on previousPos. The unit field was never changed on this path, so
     * there is nothing else to undo.
     */
    private void intervalUnitWarningDialog(final int previousPos) {
        if(intervalDialog == null || !intervalDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.data_log_warning_extend_time_range_message).setTitle(R.string.data_log_warning_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    segmentControlUnit.setSelectedSegmentIndex(previousPos);
                }
            });
            intervalDialog = builder.create();
            intervalDialog.show();
        }
    }

    /**
     * The order of unitTitles fixes the unit index (0 seconds .. 3 days) that getValueByUnit,
     * getIntervalSeconds and getUnitText rely on. The data type list order likewise fixes the
     * dataType index.
     */
    private void initialSegmentControl() {
        String seconds = getResources().getString(R.string.seconds);
        String minutes = getResources().getString(R.string.minutes);
        String hours = getResources().getString(R.string.hours);
        String days = getResources().getString(R.string.days);

        String last = getResources().getString(R.string.last);
        String maximum = getResources().getString(R.string.maximum);
        String minimum = getResources().getString(R.string.minimum);
        String average = getResources().getString(R.string.average);

        unitTitles = Arrays.asList(seconds, minutes, hours, days);
        segmentControlUnit.setTitlesOfSegment(unitTitles);
        segmentControlUnit.setOnSegmentSelectedListener(new OnSegmentSelectedListener() {
            @Override
            public void onSegmentSelected(int position) {
                int currentPos = segmentControlUnit.getSelectedSegmentIndex();
                // A call for the segment that is already selected changes nothing.
                if(currentPos != position) {
                    int totalDiffSeconds = getTotalDiffSeconds();

                    int valueByUnit = getValueByUnit(totalDiffSeconds, position);
                    // Example: a one-day range (86400 s) in minutes is 1440, and 1440 / 120 = 12.
                    // The same range in days is 1, which gives 1. Only a range shorter than one
                    // unit gives 0.
                    int interval = divideSearchRecordLimit(valueByUnit);

                    if(interval > 0) {
                        // Accepting a unit replaces whatever interval the user typed with the
                        // suggested minimum.
                        tempInterval = interval;
                        intervalEditText.setText(String.valueOf(tempInterval));
                        intervalTextView.setText(unitTitles.get(position));
                        unit = position;
                    } else {
                        // Time range too short for this unit: keep the previous one
                        intervalUnitWarningDialog(currentPos);
                        // Puts the label back to the unit that is kept.
                        intervalTextView.setText(unitTitles.get(currentPos));
                    }
                }
            }
        });

        List<String> dataTypeTitles = Arrays.asList(last, maximum, minimum, average);
        segmentControlDataType.setTitlesOfSegment(dataTypeTitles);
        segmentControlDataType.setOnSegmentSelectedListener(new OnSegmentSelectedListener() {
            @Override
            public void onSegmentSelected(int position) {
                // Only recorded here; the model receives it on Apply.
                dataType = position;
            }
        });
    }

    /**
     * Seeds the picker from the field's yyyy-MM-dd text, or from today if the text has fewer than
     * three dash parts. Integer.valueOf throws if a part is not numeric.
     */
    private void datePicker(final EditText edit) {
        String dateTime = edit.getText().toString();
        String dates[] = dateTime.split("-");
        int yy, mm, dd;
        if(dates.length > 2) {
            yy = Integer.valueOf(dates[0]);
            // DatePickerDialog uses 0-based months, so the field's 1-based month is lowered by
            // one.
            mm = Integer.valueOf(dates[1]) - 1;
            dd = Integer.valueOf(dates[2]);
        } else {
            Calendar c = Calendar.getInstance();
            yy = c.get(Calendar.YEAR);
            mm = c.get(Calendar.MONTH);
            dd = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view,  int yy, int mm, int dd) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(0);
                calendar.set(yy, mm, dd, 0, 0, 0);
                String d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());

                // If the tag matches neither field, both stay 0, the check below fails and the
                // time warning is shown.
                long startTime = 0;
                long endTime = 0;

                // Tag "0" is the start date field, "2" the end date field
                if(edit.getTag().equals("0")) {
                    // The candidate range is built from the new date and the other fields' current
                    // text before anything is committed.
                    String d2 = d + " " + startTimeEditText.getText().toString() + ":00";
                    startTime = getSeconds(d2);
                    String d3 = endDateEditText.getText().toString() + " " + endTimeEditText.getText().toString() + ":00";
                    endTime = getSeconds(d3);
                } else if(edit.getTag().equals("2")) {
                    String d2 = startDateEditText.getText().toString() + " " + startTimeEditText.getText().toString() + ":00";
                    startTime = getSeconds(d2);
                    String d3 = d + " " + endTimeEditText.getText().toString() + ":00";
                    endTime = getSeconds(d3);
                }

                // Equal times are rejected too, so an accepted pick always leaves a range of at
                // least one minute.
                if(startTime >= endTime) {
                    timeWarningDialog();
                } else {
                    // The field changes only when the range stays valid. The interval is then
                    // recomputed from the updated fields, which overwrites any typed value.
                    edit.setText(d);

                    int totalDiffSeconds = getTotalDiffSeconds();
                    int valueByUnit = getValueByUnit(totalDiffSeconds, unit);
                    // Can be 0 when the range is shorter than one unit, for example 30 minutes
                    // with unit hours, and "0" is then shown.
                    tempInterval = divideSearchRecordLimit(valueByUnit);
                    intervalEditText.setText(String.valueOf(tempInterval));
                }
            }
        }, yy, mm, dd);

        datePickerDialog.show();
    }

    /**
     * Seeds a 24-hour picker from the field's HH:mm text, or from the current time if there is no
     * colon.
     */
    private void timePicker(final EditText edit) {
        String time = edit.getText().toString();
        String times[] = time.split(":");
        int hh, mm;
        if(times.length > 1) {
            hh = Integer.valueOf(times[0]);
            mm = Integer.valueOf(times[1]);
        } else {
            Calendar c = Calendar.getInstance();
            hh = c.get(Calendar.HOUR_OF_DAY);
            mm = c.get(Calendar.MINUTE);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hh, int mm) {
                // Zero-padded so the text matches the HH:mm part that getSeconds parses.
                String t = String.format(Locale.getDefault(), "%02d:%02d", hh, mm);

                long startTime = 0;
                long endTime = 0;

                // Tag "1" is the start time field, "3" the end time field
                if(edit.getTag().equals("1")) {
                    String d2 = startDateEditText.getText().toString() + " " + t + ":00";
                    startTime = getSeconds(d2);
                    String d3 = endDateEditText.getText().toString() + " " + endTimeEditText.getText().toString() + ":00";
                    endTime = getSeconds(d3);
                } else if(edit.getTag().equals("3")) {
                    String d2 = startDateEditText.getText().toString() + " " + startTimeEditText.getText().toString() + ":00";
                    startTime = getSeconds(d2);

                    String d3 = endDateEditText.getText().toString() + " " + t + ":00";
                    endTime = getSeconds(d3);
                }

                if(startTime >= endTime) {
                    timeWarningDialog();
                } else {
                    edit.setText(t);

                    int totalDiffSeconds = getTotalDiffSeconds();
                    int valueByUnit = getValueByUnit(totalDiffSeconds, unit);
                    tempInterval = divideSearchRecordLimit(valueByUnit);
                    intervalEditText.setText(String.valueOf(tempInterval));
                }
            }
        }, hh, mm, true);

        timePickerDialog.show();
    }

    /**
     * Checks the interval first, then the order of start and end. Start equal to end passes the
     * order check here but is already rejected by intervalIsValid, where valueByUnit is 0.
     */
    private boolean verifySetting() {
        String startDate = startDateEditText.getText().toString();
        String startTime = startTimeEditText.getText().toString();
        long start = getSeconds(startDate + " " + startTime + ":00");

        String endDate = endDateEditText.getText().toString();
        String endTime = endTimeEditText.getText().toString();
        long end = getSeconds(endDate + " " + endTime + ":00");

        String interval = intervalEditText.getText().toString();
        // Strip leading zeros
        String value = interval.replaceAll("^0*", "");

        if(!intervalIsValid(value)) {
            return false;
        }
        if(start > end) {
            timeWarningDialog();
            return false;
        }
        return true;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the default time zone to epoch seconds. An unparsable string
     * is logged and yields 0, so a malformed field behaves like the epoch.
     */
    private long getSeconds(String d) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long seconds = 0;
        try {
            Date date = dateFormat.parse(d);
            long millisecond = date.getTime();
            seconds = TimeUnit.MILLISECONDS.toSeconds(millisecond);
        }catch (ParseException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return seconds;
    }

    /**
     * Suggested interval for a span of num units: 7200 gives 60, 50 gives 1, and 0 or a negative
     * span gives 0, which callers treat as "range too short".
     */
    private int divideSearchRecordLimit(int num) {
        if(num > 0){
            int m = num / SEARCH_RECORDS;
            if(m > 0) {
                return m;
            }else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    // Unit index: 0 seconds, 1 minutes, 2 hours, 3 days
    private int getValueByUnit(int value, int index) {
        // Integer division truncates: 90 seconds in minutes is 1, and 3599 seconds in hours is 0.
        switch (index) {
            case 0: return value;
            case 1: return value / 60;
            case 2: return value / 3600;
            case 3: return value / 86400;
            default: return value;
        }
    }

    /**
     * Converts an interval in the given unit back to seconds, for example 5 in hours gives 18000.
     * An unknown index is treated as seconds.
     */
    private long getIntervalSeconds(int interval, int index) {
        switch (index) {
            case 0: return interval;
            case 1: return interval * 60;
            case 2: return interval * 3600;
            case 3: return interval * 86400;
            default: return interval;
        }
    }

    private int calculateRecords() {
        String startDate = startDateEditText.getText().toString();
        String startTime = startTimeEditText.getText().toString();
        long start = getSeconds(startDate + " " + startTime + ":00");

        String endDate = endDateEditText.getText().toString();
        String endTime = endTimeEditText.getText().toString();
        long end = getSeconds(endDate + " " + endTime + ":00");

        long diff = end - start;
        long times = getIntervalSeconds(Integer.parseInt(model.getInterval()), segmentControlUnit.getSelectedSegmentIndex());
        return (int)(diff / times);
    }

    /**
     * Range between the four fields in seconds; it is negative when the end is before the start.
     */
    private int getTotalDiffSeconds() {
        String startDate = startDateEditText.getText().toString();
        String startTime = startTimeEditText.getText().toString();
        long start = getSeconds(startDate + " " + startTime + ":00");

        String endDate = endDateEditText.getText().toString();
        String endTime = endTimeEditText.getText().toString();
        long end = getSeconds(endDate + " " + endTime + ":00");

        return (int)(end - start);
    }

    /**
     * Same strings as unitTitles; any index outside 0..3 falls back to seconds.
     */
    private String getUnitText(int unit) {
        switch (unit) {
            case 0:return getResources().getString(R.string.seconds);
            case 1:return getResources().getString(R.string.minutes);
            case 2:return getResources().getString(R.string.hours);
            case 3:return getResources().getString(R.string.days);
            default:return getResources().getString(R.string.seconds);
        }
    }

    private String getStartTime() {
        long nowMillisecond = System.currentTimeMillis();
        // The current time is far larger than 360000, so this is simply now minus six minutes.
        long dateTime = Math.abs(SEARCH_LIMITED * SEARCH_RECORDS * 3 - nowMillisecond);
        Date date = new Date(dateTime);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return localFormat.format(date);
    }

    /**
     * Default end: the current time at minute precision, in the same "date time" form that
     * setEndDateAndTime splits.
     */
    private String getEndTime() {
        long dateTime = System.currentTimeMillis();
        Date date = new Date(dateTime);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return localFormat.format(date);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm"; text without a space leaves both fields unchanged.
     */
    private void setStartDateAndTime(String dateTime) {
        if(dateTime == null) {
            String dateTimeArr[] = getStartTime().split(" ");
            if(dateTimeArr.length > 1) {
                startDateEditText.setText(dateTimeArr[0]);
                startTimeEditText.setText(dateTimeArr[1]);
            }
        } else {
            String dateTimeArr[] = dateTime.split(" ");
            if(dateTimeArr.length > 1) {
                startDateEditText.setText(dateTimeArr[0]);
                startTimeEditText.setText(dateTimeArr[1]);
            }
        }

    }

    /**
     * Same split as setStartDateAndTime, applied to the end fields.
     */
    private void setEndDateAndTime(String dateTime) {
        if(dateTime == null) {
            String dateTimeArr[] = getEndTime().split(" ");
            if(dateTimeArr.length > 1) {
                endDateEditText.setText(dateTimeArr[0]);
                endTimeEditText.setText(dateTimeArr[1]);
            }
        } else {
            String dateTimeArr[] = dateTime.split(" ");
            if(dateTimeArr.length > 1) {
                endDateEditText.setText(dateTimeArr[0]);
                endTimeEditText.setText(dateTimeArr[1]);
            }
        }
    }

    /**
     * Binds the views and routes all clicks to onClick. The interval field also gets an
     * editor-action handler for the keyboard's Done key.
     */
    private void initialLayout() {
        segmentControlUnit = findViewById(R.id.segment_control_unit);
        segmentControlDataType = findViewById(R.id.segment_control_datatype);

        intervalTextView = findViewById(R.id.datalog_setting_text_view_interval);
        intervalEditText = findViewById(R.id.datalog_setting_edit_text_interval);
        startDateEditText = findViewById(R.id.datalog_setting_edit_text_start_date);
        startTimeEditText = findViewById(R.id.datalog_setting_edit_text_start_time);
        endDateEditText = findViewById(R.id.datalog_setting_edit_text_end_date);
        endTimeEditText = findViewById(R.id.datalog_setting_edit_text_end_time);
        applyButton = findViewById(R.id.datalog_setting_apply);
        cancelButton = findViewById(R.id.datalog_setting_cancel);

        intervalEditText.setOnClickListener(this);
        startDateEditText.setOnClickListener(this);
        startTimeEditText.setOnClickListener(this);
        endDateEditText.setOnClickListener(this);
        endTimeEditText.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        intervalEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Leading zeros are stripped the same way as in verifySetting, so "0005" is
                // checked as "5".
                String interval = v.getText().toString().replaceAll("^0*", "");

                boolean handled = false;
                if(interval.length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // A valid value is written back without zeros, the field becomes
                        // non-focusable again and the keyboard is hidden. handled stays false so
                        // the default Done handling still runs.
                        if (intervalIsValid(interval)) {
                            intervalEditText.setText(interval);
                            intervalEditText.setFocusable(false);

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(intervalEditText.getWindowToken(), 0);
                            }
                        } else {
                            // On an invalid value the keyboard stays visible and the action is
                            // consumed, so the user can correct the value in place.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            handled = true;
                        }
                    }
                } else {
                    // Empty or all-zero input is refused for any action, not only Done, and shows
                    // the minimum-interval warning.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    intervalWarningDialog();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void applySetting() {
        // Stores the chosen unit and data type, not the segments' raw state, along with the
        // zero-stripped interval and full HH:mm:ss times.
        model.init(unit, intervalEditText.getText().toString().replaceAll("^0*", ""), startDateEditText.getText().toString(), startTimeEditText.getText().toString() + ":00", endDateEditText.getText().toString(), endTimeEditText.getText().toString() + ":00", dataType);

        // An interval of exactly 1 stores the range length in units as the record count, for
        // example a 90-minute range in minutes gives 90. Any other interval stores 120.
        if(model.getInterval().equals("1")) {
            int totalSeconds = getTotalDiffSeconds();
            int valueByUnit = getValueByUnit(totalSeconds, model.getUnit());
            model.setRecords(valueByUnit);
        } else {
            model.setRecords(SEARCH_RECORDS);
        }

        finish();
    }

    /**
     * Hides the keyboard at window start and stops it from opening on focus for each input field,
     * so taps open the pickers instead.
     */
    private void disableEditTextPopupKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        disableSoftInputFromAppearing(intervalEditText);
        disableSoftInputFromAppearing(startDateEditText);
        disableSoftInputFromAppearing(startTimeEditText);
        disableSoftInputFromAppearing(endDateEditText);
        disableSoftInputFromAppearing(endTimeEditText);

    }

    /**
     * On API 21 and above the field neither shows a keyboard on focus nor takes focus, so a tap
     * goes straight to onClick. Below that, the field is left focusable.
     */
    private void disableSoftInputFromAppearing(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
            editText.setFocusable(false);
        } else {
            editText.setFocusable(true);
        }
    }

    /**
     * Drops the last three characters, so "12:30:00" becomes "12:30". Null or strings shorter than
     * three characters are returned unchanged.
     */
    public String removeSeconds(String dateTime) {
        return (dateTime != null && dateTime.length() >= 3) ? dateTime.substring(0, dateTime.length() - 3) : dateTime;
    }

    /**
     * Maps the stored language code to a Locale, with zh_tw and zh_cn as special cases. It then
     * sets the process default and this activity's resources. The default also affects the
     * SimpleDateFormat and String.format calls in this class that use Locale.getDefault.
     */
    private void updateApplicationLanguage() {
        controlModel = factory.createModel(this);
        String lang = controlModel.getLang();
        Locale lcLocale;
        switch (lang) {
            case "zh_tw":
                lcLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh_cn":
                lcLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                lcLocale = new Locale(lang);
        }

        Locale.setDefault(lcLocale);
        Configuration mConfig = new Configuration();
        mConfig.locale = lcLocale;
        getResources().updateConfiguration(mConfig, getBaseContext().getResources().getDisplayMetrics());
    }

}
