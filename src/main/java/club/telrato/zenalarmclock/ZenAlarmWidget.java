/*
 * Keeps a home-screen widget showing the enabled alarm that rings soonest, or a no-alarm message,
 * and opens MainActivity on a tap. onUpdate asks getNextAlarm for that alarm. getNextAlarm reads
 * the id of each enabled alarm, rebuilds the alarm through AlarmReceiver.readAlarm and compares
 * AlarmReceiver.getNextRing times. onUpdate then fills one RemoteViews and pushes it to all the
 * widget ids it was given.
 */
package club.telrato.zenalarmclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import club.telrato.zenalarmclock.alarm.AlarmReceiver;
import club.telrato.zenalarmclock.data.AlarmContract;
import club.telrato.zenalarmclock.entity.Alarms;
import club.telrato.zenalarmclock.utils.Utils;
import club.telrato.zenalarmclock.utils.ui;

import java.util.Locale;

/**
 * Home-screen widget showing the enabled alarm that rings next, or that none is set. A tap opens
 * the app.
 */
public class ZenAlarmWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zen_alarm_widget);
        // Null when no row is enabled; the branch below turns that into an empty time and the
        // no-alarm text.
        Alarms next = getNextAlarm(context);

        if (next == null) {
            views.setTextViewText(R.id.widget_time, "");
            views.setTextViewText(R.id.widget_name, context.getString(R.string.no_alarm_set));
        } else {
            // Builds "H:mm" for ui.getTime, which returns the 12-hour form: hour 0, minute 15
            // gives "0:15" and then "12:15", and the next line calls it am because 0 is not above
            // 11.
            String time = ui.getTime(String.format(Locale.US, "%d:%02d", next.getHour(), next.getMinute()));
            String ampm = context.getString(next.getHour() > 11 ? R.string.pm : R.string.am);
            views.setTextViewText(R.id.widget_time, time + " " + ampm);
            views.setTextViewText(R.id.widget_name, next.getName());
        }

        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        views.setOnClickPendingIntent(R.id.widget_layout, openApp);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private static Alarms getNextAlarm(Context context) {
        Cursor cursor = context.getContentResolver().query(AlarmContract.DbEntry.ALL_URI,
                new String[]{"alarms._id"}, "enabled=?", new String[]{String.valueOf(Utils.KEY_ENABLED)}, null);
        Alarms next = null;
        while (cursor.moveToNext()) {
            Alarms alarm = AlarmReceiver.readAlarm(context, cursor.getInt(0));
            // A strict less-than keeps the earlier row on a tie, so of two alarms ringing at the
            // same moment the widget shows the one the query returned first.
            if (next == null || AlarmReceiver.getNextRing(alarm) < AlarmReceiver.getNextRing(next)) {
                next = alarm;
            }
        }
        cursor.close();
        return next;
    }
}
