/*
 * Shared constants and static helpers for alarms: reading alarm rows from a Cursor into Alarms
 * objects, scheduling the enabled ones through AlarmReceiver, showing a toast that says when a new
 * alarm will fire, and refreshing home-screen widgets. populateAlarms reads every row first and
 * schedules the collected list only afterwards, in its finally block. Day arrays are always
 * ordered Sunday to Saturday (index 0 to 6), and makeToast relies on that order to line them up
 * with the calendar's day of week.
 */
package club.telrato.zenalarmclock.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.icu.util.Calendar;
import android.os.PowerManager;
import android.widget.Toast;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.ZenAlarmWidget;
import club.telrato.zenalarmclock.alarm.AlarmReceiver;
import club.telrato.zenalarmclock.entity.Alarms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static final int FIRST_LIST_ITEM_VIEW = 1;
    private static final int SECOND_LIST_ITEM_VIEW = 2;
    /**
     * Passed as the volume of every Alarms built from a Cursor; volume is not read from the rows.
     */
    private static final int VOLUME = 100;

    /**
     * Track keys 0 to 10 equal the positions of the matching names in TRACK_LIST.
     */
    public static final int KEY_SHUFFLE = 0;
    public static final int KEY_SEA_OF_MOUNTAINS = 1;
    public static final int KEY_SUNLIT_FOREST = 2;
    public static final int KEY_DRIFTING_LOTUS = 3;
    public static final int KEY_GREEN_FIELDS = 4;
    public static final int KEY_DANCING_SUNLIGHT = 5;
    public static final int KEY_ETERNAL_GATEWAY = 6;
    public static final int KEY_ANCIENT_RAINFOREST = 7;
    public static final int KEY_PEACEFUL_SUNRISE = 8;
    public static final int KEY_CRYSTAL_WATERS = 9;
    public static final int KEY_MORNING_OCEAN = 10;

    public static final int KEY_DISABLED = 0;
    public static final int KEY_ENABLED = 1;
    public static final int KEY_NOTIFICATION_ID = 777;
    public static final int KEY_ERROR_INT = -1;

    public static final String KEY_ID = "alarm_id";
    public static final String KEY_NAME = "alarm_name";
    public static final String KEY_TRACK = "track";
    public static final String KEY_REPEAT = "repeat";
    public static final int KEY_STOPWATCH_ID = 333;
    public static final int KEY_TIMER_ID = 888;
    public static final int KEY_SNOOZE_ID = 999;
    public static final String KEY_TIMER_NAME = "Timer finished";

    public static final String[] TRACK_LIST = {"shuffle", "sea_of_mountains", "sunlit_forest",
            "drifting_lotus", "green_fields", "dancing_sunlight", "eternal_gateway", "ancient_rainforest",
            "peaceful_sunrise", "crystal_waters", "morning_ocean"};

    public static PowerManager.WakeLock fireServiceLock;
    /**
     * Static, so every caller of Utils sees the same two lock instances.
     */
    public static PowerManager.WakeLock timerServiceLock;

    /**
     * Schedules each enabled alarm using MainActivity's context; a null or empty list throws a
     * RuntimeException with a localized message.
     */
    public static void setAlarms(List<Alarms> alarms) {
        AlarmReceiver alarmReceiver = new AlarmReceiver();

        if (alarms != null && alarms.size() >= 1) {

            for (Alarms a : alarms) {
                // Any value other than KEY_DISABLED counts as enabled, including -1.
                if(a.getEnabled() != KEY_DISABLED)
                    alarmReceiver.setAlarms(MainActivity.getContext(), a);
            }

        } else {
            throw new RuntimeException(MainActivity.getContext().getString(R.string.error_null_or_empty));
        }
    }

    /**
     * Same as the public overload but schedules with the given context; the error text still comes
     * from MainActivity's context.
     */
    private static void setAlarms(List<Alarms> alarms, Context context) {
        AlarmReceiver alarmReceiver = new AlarmReceiver();

        if (alarms != null && alarms.size() >= 1) {

            for (Alarms a : alarms) {
                if(a.getEnabled() != KEY_DISABLED)
                    alarmReceiver.setAlarms(context, a);
            }

        } else {
            throw new RuntimeException(MainActivity.getContext().getString(R.string.error_null_or_empty));
        }
    }

    /**
     * Disabled alarms are ignored silently rather than rejected.
     */
    public static void setSingleAlarm(Context context, Alarms alarms) {
        if(alarms.getEnabled() != KEY_DISABLED) {
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            alarmReceiver.setAlarms(context, alarms);
        }
    }

    public static Alarms buildSingleAlarms(Cursor data) {
        // getColumnIndex gives -1 for a missing column; reading that index throws inside the try
        // below and is only printed.
        int aNameIndex = data.getColumnIndex("name");
        int aIDIndex = data.getColumnIndex("_id");
        int aEnabledIndex = data.getColumnIndex("enabled");
        int aHourIndex = data.getColumnIndex("hour");
        int aMinuteIndex = data.getColumnIndex("minute");
        int aAlarmRepeatIndex = data.getColumnIndex("repeat");
        int aAlarmVibrateIndex = data.getColumnIndex("vibrate");
        int aAlarmTrackIndex = data.getColumnIndex("track");
        int aSundayIndex = data.getColumnIndex("sunday");
        int aMondayIndex = data.getColumnIndex("monday");
        int aTuesdayIndex = data.getColumnIndex("tuesday");
        int aWednesdayIndex = data.getColumnIndex("wednesday");
        int aThursdayIndex = data.getColumnIndex("thursday");
        int aFridayIndex = data.getColumnIndex("friday");
        int aSaturdayIndex = data.getColumnIndex("saturday");

        // Defaults returned when the Cursor has no rows: name "error" and -1 in every int field.
        String aName = "error";
        int aID = -1;
        int aEnabled = -1;
        int aHour = -1;
        int aMinute = -1;
        int aAlarmRepeat = -1;
        int aVibrate = -1;
        int aTrack = -1;
        int aSunday = -1;
        int aMonday = -1;
        int aTuesday = -1;
        int aWednesday = -1;
        int aThursday = -1;
        int aFriday = -1;
        int aSaturday = -1;

        // Rewinds first so the loop starts at the first row wherever the caller left the cursor.
        data.moveToPosition(-1);

        try {
            // Each row overwrites the previous values, so the result describes the last row. If a
            // read fails mid-row, the fields already read come from that row and the rest from the
            // row before.
            while (data.moveToNext()) {
                aName = data.getString(aNameIndex);
                aID = data.getInt(aIDIndex);
                aEnabled = data.getInt(aEnabledIndex);
                aHour = data.getInt(aHourIndex);
                aMinute = data.getInt(aMinuteIndex);
                aAlarmRepeat = data.getInt(aAlarmRepeatIndex);
                aVibrate = data.getInt(aAlarmVibrateIndex);
                aTrack = data.getInt(aAlarmTrackIndex);
                aSunday = data.getInt(aSundayIndex);
                aMonday = data.getInt(aMondayIndex);
                aTuesday = data.getInt(aTuesdayIndex);
                aWednesday = data.getInt(aWednesdayIndex);
                aThursday = data.getInt(aThursdayIndex);
                aFriday = data.getInt(aFridayIndex);
                aSaturday = data.getInt(aSaturdayIndex);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return new Alarms(aName, aID, aEnabled, aHour, aMinute, aAlarmRepeat, aVibrate, VOLUME, aTrack,
                aSunday, aMonday, aTuesday, aWednesday, aThursday, aFriday, aSaturday);
    }

    /**
     * Builds one Alarms per row and schedules all collected ones with the application context.
     */
    public static void populateAlarms(Cursor data, Context context) {
        List<Alarms> alarms = new ArrayList<>();
        int aNameIndex = data.getColumnIndex("name");
        int aIDIndex = data.getColumnIndex("_id");
        int aEnabledIndex = data.getColumnIndex("enabled");
        int aHourIndex = data.getColumnIndex("hour");
        int aMinuteIndex = data.getColumnIndex("minute");
        int aAlarmRepeatIndex = data.getColumnIndex("repeat");
        int aAlarmVibrateIndex = data.getColumnIndex("vibrate");
        int aAlarmTrackIndex = data.getColumnIndex("track");
        int aSundayIndex = data.getColumnIndex("sunday");
        int aMondayIndex = data.getColumnIndex("monday");
        int aTuesdayIndex = data.getColumnIndex("tuesday");
        int aWednesdayIndex = data.getColumnIndex("wednesday");
        int aThursdayIndex = data.getColumnIndex("thursday");
        int aFridayIndex = data.getColumnIndex("friday");
        int aSaturdayIndex = data.getColumnIndex("saturday");

        data.moveToPosition(-1);

        try {
            while (data.moveToNext()) {
                String aName = data.getString(aNameIndex);
                int aID = data.getInt(aIDIndex);
                int aEnabled = data.getInt(aEnabledIndex);
                int aHour = data.getInt(aHourIndex);
                int aMinute = data.getInt(aMinuteIndex);
                int aAlarmRepeat = data.getInt(aAlarmRepeatIndex);
                int aVibrate = data.getInt(aAlarmVibrateIndex);
                int aTrack = data.getInt(aAlarmTrackIndex);
                int aSunday = data.getInt(aSundayIndex);
                int aMonday = data.getInt(aMondayIndex);
                int aTuesday = data.getInt(aTuesdayIndex);
                int aWednesday = data.getInt(aWednesdayIndex);
                int aThursday = data.getInt(aThursdayIndex);
                int aFriday = data.getInt(aFridayIndex);
                int aSaturday = data.getInt(aSaturdayIndex);

                alarms.add(new Alarms(aName, aID, aEnabled, aHour, aMinute, aAlarmRepeat, aVibrate, VOLUME, aTrack,
                                            aSunday, aMonday, aTuesday, aWednesday, aThursday, aFriday, aSaturday));
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Checking size here keeps setAlarms from throwing on an empty list.
            if(alarms.size() > 0)
                setAlarms(alarms, context.getApplicationContext());
        }
    }

    /**
     * Shows either a countdown ("Next alarm: ...") when the alarm fires within about a day, or the
     * weekday and time ("Alarm set: ...") for a later repeating alarm. today picks the countdown
     * form; nextDown means no day was found in the first pass; dayIs uses calendar numbering, 1 =
     * Sunday to 7 = Saturday.
     */
    public static void makeToast(Context context, int repeat, int hour, int minute, int[] daysOfWeekCheck) {

        boolean today = false;
        boolean nextDown = true;
        String day;
        String ampm;
        int dayIs = -1;
        long amountOfMilliSeconds = 0;

        // cal becomes today's date at the alarm's hour and minute, so comparing it with the
        // current time tells whether today's slot has already passed.
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);


        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one turns it into an index into
        // daysOfWeekCheck.
        currentDay--;

        // Hours 12 to 23 give "pm", 0 to 11 "am".
        if (hour > 11) {
            ampm = "pm";
        } else {
            ampm = "am";
        }

        if (repeat != KEY_DISABLED) {

            // The branches are tested in order for each index; the first that matches picks the
            // day and breaks out.
            for (int i = 0; i < daysOfWeekCheck.length; i++) {

                // TODO: look into better way of displaying days instead of just setting to next alarm
                if (i == currentDay && daysOfWeekCheck[i] == 1) {
                    // Since cal is on today's date, this holds whenever today's time has not yet
                    // passed, and the countdown is just the gap to it.
                    if (cal.getTimeInMillis() >= System.currentTimeMillis()
                            && cal.getTimeInMillis() <= System.currentTimeMillis() + (24 * 60 * 60 * 1000)) {
                        // Alarm today - set it for now
                        today = true;
                        nextDown = false;
                        amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
                    } else {
                        // Today's time has passed: if the next day, wrapping Saturday to Sunday,
                        // is enabled, the gap plus 24 hours gives the countdown to the same time
                        // tomorrow. Example: alarm 07:00, now 22:00 gives -15 h + 24 h = 9 h.
                        if (currentDay != 6 && daysOfWeekCheck[i + 1] == 1) {
                            if (cal.getTimeInMillis() <= System.currentTimeMillis() + (24 * 60 * 60 * 1000)) {
                                today = true;
                                nextDown = false;
                                amountOfMilliSeconds = (cal.getTimeInMillis() - System.currentTimeMillis()) + (24 * 60 * 60 * 1000);
                            }
                        } else if (currentDay == 6 && daysOfWeekCheck[0] == 1) {
                            if (cal.getTimeInMillis() <= System.currentTimeMillis() + (24 * 60 * 60 * 1000)) {
                                today = true;
                                nextDown = false;
                                amountOfMilliSeconds = (cal.getTimeInMillis() - System.currentTimeMillis()) + (24 * 60 * 60 * 1000);
                            } else {
                                today = false;
                                nextDown = true;
                                amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
                            }
                        } else {
                            today = false;
                            // Neither today nor tomorrow is enabled, so the loops below look for a
                            // later day.
                            nextDown = true;
                            amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
                        }
                    }
                    break;
                } else if (i == currentDay + 1 && daysOfWeekCheck[i] == 1) {
                    // Tomorrow is enabled: count down only if it fires within the next 24 hours,
                    // that is when today's time has passed. Else the toast names the day.
                    if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                        today = true;
                        nextDown = false;
                        amountOfMilliSeconds = (cal.getTimeInMillis() - System.currentTimeMillis()) + (24 * 60 * 60 * 1000);
                    } else {
                        today = false;
                        nextDown = false;
                        dayIs = i+1;
                    }
                    break;
                } else if (i > currentDay + 1 && daysOfWeekCheck[i] == 1) {
                    // First enabled day two or more days ahead; i + 1 converts the index to
                    // calendar numbering, e.g. index 4 gives 5, "Thu.".
                    today = false;
                    nextDown = false;
                    dayIs = i+1;
                    amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
                    break;
                } else if (currentDay == 6 && daysOfWeekCheck[currentDay] != 1 && daysOfWeekCheck[0] == 1) {
                    // On Saturday, with Saturday off and Sunday on, this matches at i = 0 and
                    // names Sunday.
                    dayIs = 1;
                    amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
                    today = false;
                    nextDown = false;
                    break;
                }
            }

            // Looks for the first enabled day after today in the same week.
            if (nextDown) {
                for (int i = 0; i < daysOfWeekCheck.length; i++) {

                    if (i > currentDay && daysOfWeekCheck[i] == 1) {

                        if (i == 6 && daysOfWeekCheck[6] != 1) {
                            dayIs = 1;
                        } else {
                            dayIs = i+1;
                        }

                        today = false;
                        break;
                    }
                }
            } if(nextDown && dayIs < 1 || dayIs > 7) {
                // && binds tighter than ||, so this block runs when nextDown is set and no day was
                // found, and wraps to the first enabled day from Sunday. Example: Wednesday with
                // only Monday enabled leaves dayIs at -1 until here, where index 1 gives 2,
                // "Mon.".
                for (int i = 0; i < daysOfWeekCheck.length; i++) {
                    if (daysOfWeekCheck[i] == 1) {
                        if (i == 6 && daysOfWeekCheck[6] != 1) {
                            dayIs = 1;
                        } else {
                            dayIs = i+1;
                        }
                        today = false;
                        break;
                    }
                }
            }
        } else {
            // A one-off alarm whose time has passed today is counted down to the same time
            // tomorrow.
            if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                amountOfMilliSeconds = (cal.getTimeInMillis() - System.currentTimeMillis()) + (24 * 60 * 60 * 1000);
            } else {
                amountOfMilliSeconds = cal.getTimeInMillis() - System.currentTimeMillis();
            }
            today = true;
            // Only stored for the one-off case; the countdown branch below never reads it.
            dayIs = currentDay + 1;
        }

        if (today) {

            // Each unit is taken modulo the next larger one. Example: 5,430,000 ms gives 1 h, 30
            // min, 30 s and the text "1 hours 30 minutes".
            long hrs = TimeUnit.MILLISECONDS.toHours(amountOfMilliSeconds) % 24;
            long min = TimeUnit.MILLISECONDS.toMinutes(amountOfMilliSeconds) % 60;
            long sec = TimeUnit.MILLISECONDS.toSeconds(amountOfMilliSeconds) % 60;
            String timeUntilFire;

            if(hrs>0){
                timeUntilFire = hrs + " hours " + min + " minutes";
            } else if(min > 0){
                timeUntilFire = min + " minutes " + sec + " seconds";
            } else {
                timeUntilFire = sec + " seconds";
            }

            Toast.makeText(context, "Next alarm: " + timeUntilFire, Toast.LENGTH_LONG).show();
        } else {
            String stringMinute = String.valueOf(minute);
            String formattedTime;

            // Pads single-digit minutes, so hour 8 and minute 7 give "8:07".
            if(minute < 10) {
                stringMinute = "0" + String.valueOf(minute);
            }

            String aTime = String.valueOf(hour) + ":" + stringMinute;
            // The hour stays in 24-hour form in aTime; ampm is appended to the result when the
            // toast is built.
            formattedTime = ui.getTime(aTime);

            switch (dayIs) {
                case 1:
                    day = "Sun.";
                    break;
                case 2:
                    day = "Mon.";
                    break;
                case 3:
                    day = "Tue.";
                    break;
                case 4:
                    day = "Wed.";
                    break;
                case 5:
                    day = "Thu.";
                    break;
                case 6:
                    day = "Fri.";
                    break;
                case 7:
                    day = "Sat.";
                    break;
                // Reached when no weekday was chosen, e.g. a repeating alarm with no day checked,
                // where dayIs stays -1.
                default:
                    day = "unknown";
                    break;
            }
            Toast.makeText(context, "Alarm set: " + day + " at " + formattedTime + ampm, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True as soon as any entry equals exactly 1; an empty array or one holding only other values
     * gives false.
     */
    public static boolean checkForRepeat(int[] days){

        boolean result = false;

        for (int day : days) {
            if (day == 1) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static int[] setDaysOfWeek(int sunday, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday) {
        // Sunday first, matching the indexing makeToast uses (Calendar.DAY_OF_WEEK minus one).
        return new int[]{sunday, monday, tuesday, wednesday, thursday, friday, saturday};
    }

    public static void updateWidgets(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up every placed instance of ZenAlarmWidget; with none placed, nothing is updated.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ZenAlarmWidget.class));

        if (appWidgetIds.length > 0) {
            // Calls onUpdate directly on a new provider instance rather than sending an update
            // broadcast.
            new ZenAlarmWidget().onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
