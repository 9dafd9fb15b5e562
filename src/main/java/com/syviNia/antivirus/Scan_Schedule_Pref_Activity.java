/*
 * Lets the user pick a scan schedule (weekly, daily or disabled), a day and a time, and turns
 * those stored choices into a repeating AlarmManager broadcast to Schedule_Scan_BroadCast.
 * onCreate loads the preference XML, fills summaries through onMyCreate and attaches listeners.
 * The mode, day and time listeners commit the new value to the default SharedPreferences, refresh
 * the summary, call myClick to re-arm the alarm and set an "is_setting_change" flag. myClick reads
 * only stored preferences, so each value must be committed before it runs. The real time scan
 * checkbox raises monitor enabled or disabled events instead of touching the alarm.
 */
package com.syviNia.antivirus;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Scheduled Scanning Activity class - allows scheduling of user configured scans
 */
public class Scan_Schedule_Pref_Activity extends PreferenceActivity {

    /**
     * Keys into the default SharedPreferences; KEY_SCAN_MODE and KEY_SCAN_DAY hold numbers stored
     * as strings, while KEY_SCAN_TIME holds the hour (0 to 23) and KEY_SCAN_MINUTES the minute as
     * ints.
     */
    public static final String KEY_SCAN_MODE = "scan_mode";
    public static final String KEY_SCAN_DAY = "scan_day";
    public static final String KEY_SCAN_TIME = "scan_time";
    public static final String KEY_SCAN_MINUTES = "scan_minutes";
    public static final String KEY_UPDATE_MODE = "update_mode";
    public static final String KEY_UPDATE_TIME = "update_time";
    public static final String KEY_UPDATE_DATE = "update_date";
    public static final String KEY_SCAN_FILE_TYPE = "scan_file_type";
    public static final String KEY_SCAN_FILE_MAIN_SCREEN = "scan_file_main_screen";
    public static final String KEY_REAL_TIME_SCAN = "real_time_scan";
    public static final String KEY_STARTUP_SCAN = "startup_scan";
    public static final String KEY_UPDATE_DAY = "update_day";
    public static final String KEY_UPDATE_MINUTES = "update_minutes";
    public static final String SCHEDULE_SCAN_HOUR = "hour";
    public static final String SCHEDULE_SCAN_MINUTE = "minute";
    public static final String SCHEDULE_UPDATE_HOUR = "update_hour";
    public static final String SCHEDULE_UPDATE_MINUTE = "update_minute";
    public static final String CHECK_WIFI = "check_wifi";
    /**
     * Mode numbers that match the strings "1", "2" and "3" stored under KEY_SCAN_MODE once parsed
     * with Integer.parseInt.
     */
    static final int SCHEDULE_SCAN_WEEKLY = 1;
    static final int SCHEDULE_SCAN_DAILY = 2;
    static final int SCHEDULE_SCAN_DISABLE = 3;
    static final String TAG = "Scan_Schedule_Pref_Activity";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int TIME_PICKER_DIALOG = 4;
    private static final int TIME_PICKER_DIALOG_UPDATE = 5;
    Context thisContext;
    /**
     * Assigned in onCreate, and assigned again in myClick from whatever context that method
     * receives.
     */
    private SharedPreferences preferences;


    /**
     * checkEnableDisable : function to enable or disable views based on the
     * selected scan mode. Views to be enabled or disabled : scan_day : scan day
     * list : enabled/disabled , scan_time : hour and minutes : enabled/disabled
     */
    public void checkEnableDisable() {
        WriteLogToFile.write_general_log("Schedule Scan ena/dis check", this);
        ListPreference scan_day = (ListPreference) findPreference(KEY_SCAN_DAY);
        Preference scan_time = findPreference(KEY_SCAN_TIME);

        // When no mode is stored the default "none" matches neither "3" nor "2", so both views
        // stay enabled.
        if (preferences.getString(KEY_SCAN_MODE, "none").equals("3")) {
            scan_time.setEnabled(false);
            scan_day.setEnabled(false);
        } else {
            scan_time.setEnabled(true);
            scan_day.setEnabled(true);

        }
        // Daily mode keeps the time enabled but greys out the day, because getLongTime ignores the
        // day for daily schedules.
        if (preferences.getString(KEY_SCAN_MODE, "none").equals("2")) {
            scan_day.setEnabled(false);
        }

    }

    /**
     * getLongTime(int type , int day , int hour , int min)
     * Function to calculate Time in Long format
     */
    public long getLongTime(int type, int day, int hour, int min) {
        // The current instant is captured once so that both the weekly and the daily branch
        // compare the target against the same "now".
        Date dt = new Date();
        Calendar calendar = Calendar.getInstance(); // gets a calendar using the default time zone and locale.

        // Any type other than weekly or daily, such as disabled (3), returns 0.
        long longTime = 0;
        if (type == SCHEDULE_SCAN_WEEKLY) {


            // The day is passed straight into Calendar.DAY_OF_WEEK, which numbers Sunday as 1
            // through Saturday as 7.
            calendar.set(Calendar.DAY_OF_WEEK, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
            // If the target is already in the past, one week is added so that the first alarm
            // lands in the future.
            if (calendar.getTimeInMillis() < dt.getTime()) // it is past the current week
                calendar.add(Calendar.WEEK_OF_YEAR, 1); //add a week to the time.
            longTime = calendar.getTimeInMillis();

        } else if (type == SCHEDULE_SCAN_DAILY) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() < dt.getTime()) // it is past the current day
                calendar.add(Calendar.DAY_OF_WEEK, 1); //add a day to the time.
            longTime = calendar.getTimeInMillis();
        }
        return longTime;
    }


    /**
     * myClick(Context context) : Function used to set up the
     * Alarm Manager for the scheduled scan.
     */
    public void myClick(Context context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        WriteLogToFile.write_general_log("my click called", context);
        // With no stored mode the default "1" selects weekly; a value that is not numeric would
        // throw NumberFormatException.
        int type = Integer.parseInt(preferences.getString(KEY_SCAN_MODE, "1"));

        long longTime = getLongTime(type, Integer.parseInt(preferences.getString(
                        KEY_SCAN_DAY, "0")), preferences.getInt(KEY_SCAN_TIME, 0),
                preferences.getInt(KEY_SCAN_MINUTES, 0));


        // Each call builds an intent with the same target class, action and request code 0, so
        // getBroadcast resolves to the same PendingIntent and cancel can remove the alarm set
        // earlier.
        Intent myIntent = new Intent(context, Schedule_Scan_BroadCast.class);
        myIntent.setAction("myAction");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled before setting a new one, so a changed schedule replaces the old
        // alarm rather than adding a second one.
        alarmManager.cancel(pendingIntent);

        // repeat weekly or daily; any other mode leaves the alarm cancelled
        switch (type) {
            case SCHEDULE_SCAN_WEEKLY:

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, longTime,
                        AlarmManager.INTERVAL_DAY * 7, /* 86400000 * 7 */
                        pendingIntent);
                break;
            case SCHEDULE_SCAN_DAILY:

                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, longTime,
                        AlarmManager.INTERVAL_DAY, /* 86400000 */
                        pendingIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before any findPreference call, or those lookups
        // return null.
        addPreferencesFromResource(R.xml.scan_schedule_preference);
        thisContext = this;
        // Preferences are assigned before onMyCreate, which reads the stored hour and minute.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        onMyCreate();
        WriteLogToFile.write_general_log("Schedule layout create", this);

        Preference button_time = findPreference(KEY_SCAN_TIME);
        button_time.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The stored time is padded to two-digit strings for the dialog arguments, and
                // onCreateDialog parses it back; for example, hour 7 becomes "07" and then 7.
                int hour = preferences.getInt(KEY_SCAN_TIME, 0);
                int min = preferences.getInt(KEY_SCAN_MINUTES, 0);

                // for appending a zero before the hour
                String newhour = hour > 9 ? String.valueOf(hour) : "0" + String.valueOf(hour);

                // for appending a zero before the minute
                String newmin = min > 9 ? String.valueOf(min) : "0" + String.valueOf(min);
                Bundle extra = new Bundle();
                extra.putString(SCHEDULE_SCAN_HOUR, newhour);
                extra.putString(SCHEDULE_SCAN_MINUTE, newmin);
                // Activity-managed dialogs are built only on the first showDialog for a given id,
                // so these arguments seed the picker when it is first created.
                showDialog(TIME_PICKER_DIALOG, extra);
                return true;
            }
        });

        final ListPreference my_prefSchedule_Scan_List = (ListPreference) findPreference(KEY_SCAN_MODE);
        my_prefSchedule_Scan_List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The new mode is committed before checkEnableDisable and myClick run, because
                // both read it from preferences rather than from newValue.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(KEY_SCAN_MODE, String.valueOf(newValue));
                editor.commit();
                String a[] = getResources().getStringArray(R.array.prefSchedule_Scan_List);
                // Values map to array positions one lower, so value "2" shows entry a[1]; the
                // string array must be ordered like the values 1, 2, 3.
                my_prefSchedule_Scan_List.setSummary(a[Integer.parseInt(String.valueOf(newValue)) - 1]);

                checkEnableDisable();
                myClick(thisContext);

                SharedPreferences.Editor editor2 = preferences.edit();
                editor2.putBoolean("is_setting_change", true);
                editor2.commit();

                return true;
            }
        });
        final ListPreference my_prefScan_Day = (ListPreference) findPreference(KEY_SCAN_DAY);
        my_prefScan_Day.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The day is committed first so that myClick builds the next alarm from the new
                // day; for example, value "1" shows summary a[0].
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(KEY_SCAN_DAY, String.valueOf(newValue));
                editor.commit();
                String a[] = getResources().getStringArray(R.array.prefScan_Day);
                my_prefScan_Day.setSummary(a[Integer.parseInt(String.valueOf(newValue)) - 1]);
                myClick(thisContext);
                SharedPreferences.Editor editor2 = preferences.edit();
                editor2.putBoolean("is_setting_change", true);
                editor2.commit();

                return true;
            }
        });


        // Called when user taps on the real time protection switch; stores the
        // new state and raises the matching monitor event.
        CheckBoxPreference prefRealTimeScan = (CheckBoxPreference) findPreference(KEY_REAL_TIME_SCAN);
        prefRealTimeScan
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // A CheckBoxPreference delivers its new state as a Boolean.
                        boolean checked = ((Boolean) newValue).booleanValue();
                        SharedPreferences.Editor editor = preference.getEditor();
                        editor.putBoolean(KEY_REAL_TIME_SCAN, checked);
                        Events ev = new Events(Scan_Schedule_Pref_Activity.this);
                        // notify service for change
                        if (checked)
                            ev.eventAvMonitorEnabled();
                        else
                            ev.eventAvMonitorDisabled();
                        // The state is committed only after the matching monitor event has been
                        // raised; returning true lets the checkbox show the new state.
                        editor.commit();
                        commonGlobalVariables.notifyFirst(Scan_Schedule_Pref_Activity.this);
                        SharedPreferences.Editor editor2 = preferences.edit();
                        editor2.putBoolean("is_setting_change", true);
                        editor2.commit();

                        return true;
                    }
                });

    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Ids other than TIME_PICKER_DIALOG leave this null.
        Dialog dialog = null;

        switch (id) {

            case TIME_PICKER_DIALOG:
                // The last argument false opens the picker in 12-hour mode, in line with the am/pm
                // summary from setTimeSummary.
                dialog = new TimePickerDialog(
                        thisContext,
                        this.new MyonTimeSetListener(),
                        Integer.parseInt(args.getString(SCHEDULE_SCAN_HOUR)),
                        Integer.parseInt(args.getString(SCHEDULE_SCAN_MINUTE)),
                        false);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);

        return true;
    }

    public void onMyCreate() {
        // load all preferences

        ListPreference my_prefSchedule_Scan_List = (ListPreference) findPreference(KEY_SCAN_MODE);
        // getEntry gives the display text for the current stored value, or null when that value is
        // not among the entries.
        String currentSchedule_Scan_List = (String) my_prefSchedule_Scan_List.getEntry();
        my_prefSchedule_Scan_List.setSummary(currentSchedule_Scan_List);
        ListPreference my_prefScan_Day = (ListPreference) findPreference(KEY_SCAN_DAY);
        String currentScan_Day = (String) my_prefScan_Day.getEntry();
        my_prefScan_Day.setSummary(currentScan_Day);

        int scan_hour = preferences.getInt(KEY_SCAN_TIME, 0);
        int scan_min = preferences.getInt(KEY_SCAN_MINUTES, 0);

        String newhour = scan_hour > 9 ? String.valueOf(scan_hour) : "0" + String.valueOf(scan_hour);

        String newmin = scan_min > 9 ? String.valueOf(scan_min) : "0" + String.valueOf(scan_min);

        // The summary is built from the stored ints, so a fresh install with nothing stored shows
        // "12:00 am".
        setTimeSummary(scan_hour, scan_min, findPreference(KEY_SCAN_TIME));
        checkEnableDisable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item opens MainHelp, but true is returned for every item.
        if (item.getItemId() == R.id.icontext) {
            Intent i = new Intent(this, MainHelp.class);
            i.putExtra("raw_id", R.raw.antivirus_help);
            startActivity(i);
        }
        return true;
    }

    public void setTimeSummary(int hour, int minute, Preference prefTime) {
        String newminute = null;
        // Minutes are padded to two digits: 0 becomes "00", 5 becomes "05" and 45 stays "45".
        if (minute == 0) newminute = "00";
        else if (minute >= 10) newminute = String.valueOf(minute);
        else if (minute < 10) newminute = "0" + String.valueOf(minute);

        // Exactly one of these four checks matches any hour from 0 to 23; for example, 13:30 gives
        // "1:30 pm", 0:05 gives "12:05 am", 12:00 gives "12:00 pm" and 9:45 gives "9:45 am".
        if (hour > 12) prefTime.setSummary(String.valueOf(hour - 12) + ":" + newminute + " pm");
        if (hour == 0) prefTime.setSummary("12:" + newminute + " am");
        if (hour == 12) prefTime.setSummary("12:" + newminute + " pm");
        if ((hour < 12) && (hour != 0)) prefTime.setSummary(String.valueOf(hour) + ":" + newminute + " am");
    }

    /**
     * This is an inner class, so it writes through the enclosing activity's preferences and
     * thisContext.
     */
    class MyonTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Hour and minute are committed before myClick, which rebuilds the alarm from these
            // stored values.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_SCAN_TIME, hourOfDay);
            editor.putInt(KEY_SCAN_MINUTES, minute);
            editor.commit();

            // for appending a zero before the hour
            String newhour = hourOfDay > 9 ? String.valueOf(hourOfDay) : "0" + String.valueOf(hourOfDay);

            // for appending a zero before the minute
            String newmin = minute > 9 ? String.valueOf(minute) : "0" + String.valueOf(minute);

            Preference prefTime = (Preference) findPreference(KEY_SCAN_TIME);
            setTimeSummary(hourOfDay, minute, prefTime);
            // The alarm is re-armed right away with the new time, using the mode and day already
            // stored.
            myClick(thisContext);
            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putBoolean("is_setting_change", true);
            editor2.commit();

        }

    }

}
