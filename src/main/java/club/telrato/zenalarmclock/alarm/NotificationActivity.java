package club.telrato.zenalarmclock.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import club.telrato.zenalarmclock.utils.Utils;

/**
 * Opened by a notification's Dismiss or Disarm action: it removes that notification and, for the
 * snooze notification, the snooze that AlarmFired scheduled; then it closes.
 */
public class NotificationActivity extends Activity {

    public static PendingIntent getDismissIntent(int id, Context context) {
        return getDismissIntent(id, null, 0, context);
    }

    public static PendingIntent getDismissIntent(int id, String alarmName, int track, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Utils.KEY_ID, id);
        intent.putExtra(Utils.KEY_NAME, alarmName);
        intent.putExtra(Utils.KEY_TRACK, track);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra(Utils.KEY_ID, Utils.KEY_ERROR_INT);
        getSystemService(NotificationManager.class).cancel(id);

        if (id == Utils.KEY_SNOOZE_ID) {
            // The same service and request code as the snooze, so this is the snooze's own
            // PendingIntent.
            Intent snoozeIntent = new Intent(getApplicationContext(), AlarmFireService.class);
            snoozeIntent.putExtras(getIntent());
            getSystemService(AlarmManager.class).cancel(PendingIntent.getService(getApplicationContext(),
                    Utils.KEY_SNOOZE_ID, snoozeIntent, 0));
        }
        finish();
    }
}
