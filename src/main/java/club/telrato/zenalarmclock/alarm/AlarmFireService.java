package club.telrato.zenalarmclock.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import club.telrato.zenalarmclock.ui.AlarmFired;
import club.telrato.zenalarmclock.ui.TimerFiredActivity;
import club.telrato.zenalarmclock.utils.Utils;

/**
 * Wakes the device and opens the ringing screen: TimerFiredActivity for the timer, AlarmFired for
 * an alarm or a snooze. The screen releases the wake lock when it closes.
 */
public class AlarmFireService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Utils.fireServiceLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarmfireservice");
        Utils.fireServiceLock.acquire();

        boolean isTimer = intent.getIntExtra(Utils.KEY_ID, Utils.KEY_ERROR_INT) == Utils.KEY_TIMER_ID;
        Intent firedIntent = new Intent(this, isTimer ? TimerFiredActivity.class : AlarmFired.class);
        firedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        firedIntent.putExtras(intent);
        startActivity(firedIntent);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
