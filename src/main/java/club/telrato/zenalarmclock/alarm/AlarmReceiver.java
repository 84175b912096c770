package club.telrato.zenalarmclock.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.icu.util.Calendar;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Schedules alarms with AlarmManager and hands each one that goes off to AlarmFireService. A
 * one-time alarm is scheduled under its id; a repeating one once per chosen weekday, under its id
 * followed by the three-digit day index (id 12 gives 12000 for Sunday to 12006 for Saturday).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The day of a one-time alarm, which rings at its next hour:minute whatever the weekday.
     */
    private static final int ONCE = -1;

    /**
     * The columns of the joined alarm list that Utils reads an alarm from.
     */
    private static final String[] PROJECTION = {"alarms._id", "name", "enabled", "hour", "minute",
            "repeat", "vibrate", "track", "sunday", "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday"};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Cursor cursor = context.getContentResolver().query(AlarmContract.DbEntry.ALL_URI,
                    PROJECTION, null, null, null);
            Utils.populateAlarms(cursor, context);
            cursor.close();
            return;
        }

        // The alarm rings as it stands now: a switched-off or deleted one stays silent.
        Alarms alarm = readAlarm(context, intent.getIntExtra(Utils.KEY_ID, Utils.KEY_ERROR_INT));
        if (alarm.getEnabled() != Utils.KEY_ENABLED) {
            return;
        }
        Intent fireIntent = new Intent(context, AlarmFireService.class);
        fireIntent.putExtras(intent);
        fireIntent.putExtra(Utils.KEY_NAME, alarm.getName());
        fireIntent.putExtra(Utils.KEY_TRACK, alarm.getTrack());
        context.startService(fireIntent);

        // Scheduling again from now moves the weekday that just rang to next week.
        if (intent.getIntExtra(Utils.KEY_REPEAT, Utils.KEY_DISABLED) == Utils.KEY_ENABLED) {
            Utils.setSingleAlarm(context, alarm);
        }
    }

    /**
     * Schedules every ring of the alarm, replacing the schedules and extras it had.
     */
    public void setAlarms(Context context, Alarms alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<Integer> days = getRingDays(alarm);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(Utils.KEY_ID, alarm.getAlarm_id());
        intent.putExtra(Utils.KEY_NAME, alarm.getName());
        intent.putExtra(Utils.KEY_REPEAT, days.contains(ONCE) ? Utils.KEY_DISABLED : Utils.KEY_ENABLED);
        intent.putExtra(Utils.KEY_TRACK, alarm.getTrack());

        for (int day : days) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    getRequestCode(alarm.getAlarm_id(), day), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    getNextTime(alarm.getHour(), alarm.getMinute(), day), pendingIntent);
        }
    }

    public static void cancelAlarm(Alarms alarm) {
        cancelSingleAlarm(getRequestCode(alarm.getAlarm_id(), ONCE));
        for (int day = 0; day < 7; day++) {
            cancelSingleAlarm(getRequestCode(alarm.getAlarm_id(), day));
        }
    }

    public static void cancelSingleAlarm(int requestCode) {
        Context context = MainActivity.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, AlarmReceiver.class), 0));
    }

    /**
     * The time in millis at which the alarm rings next, the soonest of its schedules.
     */
    public static long getNextRing(Alarms alarm) {
        long next = Long.MAX_VALUE;
        for (int day : getRingDays(alarm)) {
            next = Math.min(next, getNextTime(alarm.getHour(), alarm.getMinute(), day));
        }
        return next;
    }

    /**
     * Reads one alarm back from the joined alarm list.
     */
    public static Alarms readAlarm(Context context, int alarmId) {
        Cursor cursor = context.getContentResolver().query(AlarmContract.DbEntry.ALL_URI, PROJECTION,
                "alarms._id=?", new String[]{String.valueOf(alarmId)}, null);
        Alarms alarm = Utils.buildSingleAlarms(cursor);
        cursor.close();
        return alarm;
    }

    /**
     * The weekdays, 0 for Sunday to 6 for Saturday, that a repeating alarm rings on; ONCE alone
     * for an alarm that does not repeat or has no day chosen.
     */
    private static List<Integer> getRingDays(Alarms alarm) {
        int[] daysOfWeek = Utils.setDaysOfWeek(alarm.getSunday(), alarm.getMonday(), alarm.getTuesday(),
                alarm.getWednesday(), alarm.getThursday(), alarm.getFriday(), alarm.getSaturday());
        List<Integer> days = new ArrayList<>();
        for (int day = 0; day < daysOfWeek.length; day++) {
            if (alarm.getRepeat() == Utils.KEY_ENABLED && daysOfWeek[day] == 1) {
                days.add(day);
            }
        }
        if (days.isEmpty()) {
            days.add(ONCE);
        }
        return days;
    }

    private static int getRequestCode(int alarmId, int day) {
        if (day == ONCE) {
            return alarmId;
        }
        return Integer.parseInt(alarmId + String.format(Locale.US, "%03d", day));
    }

    /**
     * The next hour:minute on the given weekday that is still ahead, or for ONCE the next one at
     * all: today if it is still ahead, else tomorrow.
     */
    private static long getNextTime(int hour, int minute, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (day != ONCE) {
            calendar.add(Calendar.DAY_OF_YEAR, (day + 1 - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        }
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, day == ONCE ? 1 : 7);
        }
        return calendar.getTimeInMillis();
    }
}
