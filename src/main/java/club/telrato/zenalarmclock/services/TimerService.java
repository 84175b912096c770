/*
 * Android service that runs a countdown for a bound client and reports progress by broadcast. The
 * client sets startTime, used as the countdown length in ms, through the binder, then calls
 * startTimer. startTimer takes a partial wake lock, publishes it in Utils.timerServiceLock, and
 * broadcasts COUNTDOWN_BR with the remaining millis about every 250 ms. When the countdown ends,
 * the service broadcasts a finished flag, starts AlarmFireService with timer extras and records
 * timer_finished and timer_running in shared preferences. stopTimer cancels the countdown and
 * releases the wake lock.
 */
package club.telrato.zenalarmclock.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.alarm.AlarmFireService;
import club.telrato.zenalarmclock.utils.Utils;

public class TimerService extends Service {
    public static final String COUNTDOWN_BR = "club.telrato.zenalarmclock.countdown_br";
    private static final String TAG = "TimerService";

    private boolean isTimerRunning;

    Context mContext;
    /**
     * A single intent is reused for every broadcast, so extras such as countdown stay on it until
     * they are overwritten or removed.
     */
    Intent broadcastIntent = new Intent(COUNTDOWN_BR);
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Long startTime;
    Long endTime;
    Long elapsedTime;

    private final IBinder serviceBinder = new TimerServiceBinder();

    CountDownTimer countDownTimer = null;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();

        mContext = TimerService.this;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(
                this.getApplicationContext());
        editor = sharedPref.edit();
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops a pending onFinish from running after editor has been set to null
        // below, since onFinish writes through editor.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }

        if (mContext != null) {
            mContext = null;
        }

        isTimerRunning = false;

        if(sharedPref != null){
            sharedPref = null;
        }

        if (editor != null){
            editor = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void startTimer(){
        // Removes a finished extra left from an earlier run, so receivers of the new ticks do not
        // read it as already finished.
        if(broadcastIntent.hasExtra("finished")){
            broadcastIntent.removeExtra("finished");
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Each call creates a new lock and stores it in wakeLock, and stopTimer releases whatever
        // lock that field holds at the time.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "timerservice");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                // Acquired with no timeout, so in this class the lock is held until stopTimer
                // releases it.
                wakeLock.acquire();
                Utils.timerServiceLock = wakeLock;
            }
        }

        this.isTimerRunning = true;
        // startTime must be set before this call: it is unboxed as the countdown length in ms, so
        // a null startTime throws NullPointerException here.
        countDownTimer = new CountDownTimer(startTime,250) {

            @Override
            public void onTick(long millisUntilFinished) {
                broadcastIntent.putExtra("countdown", millisUntilFinished);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onFinish() {
                broadcastIntent.putExtra("finished", true);
                TimerService.this.sendBroadcast(broadcastIntent);

                Intent fireIntent = new Intent(mContext, AlarmFireService.class);
                // KEY_TIMER_ID is also this service's notification id and PendingIntent request
                // code.
                fireIntent.putExtra(Utils.KEY_ID, Utils.KEY_TIMER_ID);
                // Hands the firing to AlarmFireService with the timer id, repeat disabled, the
                // timer name and track 0.
                fireIntent.putExtra(Utils.KEY_REPEAT, Utils.KEY_DISABLED);
                fireIntent.putExtra(Utils.KEY_NAME, Utils.KEY_TIMER_NAME);
                fireIntent.putExtra(Utils.KEY_TRACK, 0);
                startService(fireIntent);
                isTimerRunning = false;
                // Stored as ints, 1 meaning the timer finished and 0 meaning it is no longer
                // running, so preference readers can tell afterwards that the countdown ended.
                editor.putInt("timer_finished", 1);
                editor.putInt("timer_running", 0);
                editor.commit();
                // Removes the notification started by foreground once the countdown ends, and
                // passing true removes it from the shade too.
                stopForeground(true);
            }
        };
        countDownTimer.start();
    }

    public void stopTimer(){
        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        // The flag is cleared even when no countdown exists, and the lock is released only if it
        // is held, so calling stopTimer twice is harmless.
        this.isTimerRunning = false;

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return serviceBinder;
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Timer Active")
                .setContentText("Tap to return to the timer")
                .setSmallIcon(R.drawable.ic_enso_timer_notification);

        // Creates an explicit intent for an Activity in your app
        Intent timerNotification = new Intent(this, MainActivity.class);
        timerNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        timerNotification.setAction(Intent.ACTION_MAIN);
        timerNotification.addCategory(Intent.CATEGORY_LAUNCHER);
        // tabNumber 3 is passed as an extra. FLAG_CANCEL_CURRENT below replaces any earlier intent
        // that used request code KEY_TIMER_ID.
        timerNotification.putExtra("tabNumber",3);

        PendingIntent timerResultPendingIntent = PendingIntent.getActivity(
                this,Utils.KEY_TIMER_ID,
                timerNotification,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(timerResultPendingIntent);

        return builder.build();
    }

    public class TimerServiceBinder extends Binder {
        public TimerService getService(){
            return TimerService.this;
        }
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        isTimerRunning = timerRunning;
    }

    public void background(){
        stopForeground(true);
    }

    public void foreground(){
        // KEY_TIMER_ID serves as the notification id here, and background removes this
        // notification through stopForeground(true).
        startForeground(Utils.KEY_TIMER_ID, createNotification());
    }
}
