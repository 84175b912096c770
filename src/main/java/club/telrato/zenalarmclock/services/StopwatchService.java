/*
 * Bound Android service that holds stopwatch timing state outside any activity. Clients get the
 * instance through StopwatchServiceBinder and call startTimer and stopTimer, which switch the
 * running and paused flags and write the shared-preferences int "stopwatch_running". Elapsed time
 * is counted from the wall-clock startTime. Resuming after a pause shifts startTime back by the
 * value a client stored with setElapsedTime. foreground and background show or remove a
 * notification that reopens MainActivity.
 */
package club.telrato.zenalarmclock.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import club.telrato.zenalarmclock.MainActivity;
import club.telrato.zenalarmclock.R;
import club.telrato.zenalarmclock.utils.Utils;

public class StopwatchService extends Service {

    private static final String TAG = "Stopwatch Service";
    private Context context;
    private long startTime, stopTime,endTime;
    private boolean isStopwatchRunning;
    private long elapsedTime;

    //Shared Preferences
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private long KEY_LONG_ERROR = -1;
    /**
     * These 0 and 1 values are what gets stored under stopwatch_running.
     */
    private int KEY_DISABLED = 0;
    private int KEY_ENABLED = 1;
    private Long pauseTime;

    private final IBinder serviceBinder = new StopwatchServiceBinder();
    private boolean isPaused = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = StopwatchService.this;
        startTime = 0;
        endTime = 0;
        isStopwatchRunning = false;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        editor = sharedPref.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed. The
        // intent itself is ignored.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    public class StopwatchServiceBinder extends Binder{
        public StopwatchService getService(){
            return StopwatchService.this;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public Long getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(Long pauseTime) {
        this.pauseTime = pauseTime;
    }

    /**
     * Starts the timer.
     */
    public void startTimer(){
        // Does nothing if the stopwatch is already running, so a second call cannot reset
        // startTime.
        if(!isStopwatchRunning){
            if(!isPaused){
                this.startTime = System.currentTimeMillis();
            }else{
                // Backdating startTime by elapsedTime makes getElapsedTime continue from that
                // value. For example, 5000 ms elapsed and a resume at time T give startTime
                // T-5000, so 1000 ms later it reports 6000. stopTimer does not store elapsedTime,
                // so setElapsedTime must be called before this.
                this.startTime = System.currentTimeMillis() - this.elapsedTime;
            }
            this.isStopwatchRunning = true;
            this.isPaused = false;
            editor.putInt("stopwatch_running", KEY_ENABLED);
            // commit writes synchronously, so the flag is persisted before startTimer returns.
            editor.commit();
        }
    }

    /**
     * Stops the timer.
     */
    public void stopTimer() {
        // Only a running stopwatch can be stopped. Setting isPaused makes the next startTimer
        // resume instead of restarting from zero.
        if(isStopwatchRunning) {
            this.endTime = System.currentTimeMillis();
            this.isPaused = true;
            this.isStopwatchRunning = false;
            editor.putInt("stopwatch_running", KEY_DISABLED);
            editor.commit();
        }
    }

    public long getStopTime(){
        return this.endTime;
    }

    public void setStopwatchRunning(boolean value){
        this.isStopwatchRunning = value;
    }

    public void foreground(){
        // KEY_STOPWATCH_ID is also the PendingIntent request code used in createNotification.
        startForeground(Utils.KEY_STOPWATCH_ID, createNotification());
    }

    public boolean isStopwatchRunning() {
        return this.isStopwatchRunning;
    }

    public void background(){
        // Passing true also removes the notification shown by foreground.
        stopForeground(true);
    }

    public Long getElapsedTime(){
            // Does not check isPaused, so it returns the wall-clock time since startTime whether
            // or not the stopwatch is running.
            return System.currentTimeMillis() - startTime;
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("Stopwatch Active")
                .setContentText("Tap to return to the stopwatch")
                .setSmallIcon(R.drawable.ic_enso_stopwatch_notification);

        // Creates an explicit intent for an Activity in your app
        Intent stopwatchNotification = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity back to the top
        // instead of stacking a new one, and tabNumber 2 is carried along as an extra.
        stopwatchNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stopwatchNotification.setAction(Intent.ACTION_MAIN);
        stopwatchNotification.addCategory(Intent.CATEGORY_LAUNCHER);
        stopwatchNotification.putExtra("tabNumber",2);

        // FLAG_CANCEL_CURRENT replaces any earlier intent with request code KEY_STOPWATCH_ID so the
        // current extras are delivered.
        PendingIntent stopwatchResultPendingIntent = PendingIntent.getActivity(
                this,Utils.KEY_STOPWATCH_ID,
                stopwatchNotification,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(stopwatchResultPendingIntent);

        return builder.build();
    }

    public void setPaused(boolean value){
        this.isPaused = value;
    }

    public void setPauseTime(){
        // Takes a snapshot of getElapsedTime at the moment of the call, while the Long overload
        // above sets pauseTime directly.
        this.pauseTime = getElapsedTime();
    }

    public void setStopTime(long stopTime){
        this.endTime = stopTime;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the running flag so the stored state no longer reports a running stopwatch once
        // the service is gone.
        editor.putInt("stopwatch_running", KEY_DISABLED);
        editor.commit();

        if(sharedPref != null){
            sharedPref = null;
        }

        if(editor != null){
            editor = null;
        }
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
